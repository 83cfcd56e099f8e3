package com.zentarel.dental;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
