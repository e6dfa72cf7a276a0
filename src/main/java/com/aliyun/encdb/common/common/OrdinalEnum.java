package com.aliyun.encdb.common.common;

public class OrdinalEnum {
    /**
     * The constant whose name equals the string ignoring case, or whose ordinal is that decimal
     * number; null otherwise.
     */
    public static <T extends Enum<T>> T searchEnum(Class<T> enumClass, String search) {
        for (T each : enumClass.getEnumConstants()) {
            if (each.name().equalsIgnoreCase(search) || String.valueOf(each.ordinal()).equals(search)) {
                return each;
            }
        }
        return null;
    }
}
