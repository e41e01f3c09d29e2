package com.drew.damingshuxiang;

/**
 * 构建常量：
 * 应用ID、构建类型、版本号等
 */
public final class BuildConfig {
    // 是否开启调试模式
    public static final boolean DEBUG = false;
    // 应用包名
    public static final String APPLICATION_ID = "com.drew.damingshuxiang";
    // 构建类型
    public static final String BUILD_TYPE = "release";
    // 版本号
    public static final int VERSION_CODE = 4;
    // 版本名
    public static final String VERSION_NAME = "1.1.2";
}
