package com.renraro.swanmobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
