package com.pelvera.zhengwu;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The value is the package name followed by ".permission.JPUSH_MESSAGE".
         */
        public static final String JPUSH_MESSAGE="com.pelvera.zhengwu.permission.JPUSH_MESSAGE";
    }
}
