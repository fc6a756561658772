package com.lormebex.creationsharefree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
