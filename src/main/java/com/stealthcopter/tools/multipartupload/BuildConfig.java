package com.stealthcopter.tools.multipartupload;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
