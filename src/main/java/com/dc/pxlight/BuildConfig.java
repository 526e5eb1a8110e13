package com.dc.pxlight;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
