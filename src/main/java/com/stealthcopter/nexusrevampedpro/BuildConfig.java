package com.stealthcopter.nexusrevampedpro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
