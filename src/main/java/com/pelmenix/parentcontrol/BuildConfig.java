package com.pelmenix.parentcontrol;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
