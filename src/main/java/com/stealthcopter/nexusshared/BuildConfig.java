package com.stealthcopter.nexusshared;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
