package com.midero.uclass;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
