package com.quadevo.tattoocamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
