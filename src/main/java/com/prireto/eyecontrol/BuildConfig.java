package com.prireto.eyecontrol;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
