package com.sytevia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
