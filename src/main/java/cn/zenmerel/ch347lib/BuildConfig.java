package cn.zenmerel.ch347lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "cn.zenmerel.ch347lib";
    public static final String BUILD_TYPE = "release";
}
