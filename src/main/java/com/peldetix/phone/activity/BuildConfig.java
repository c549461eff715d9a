package com.peldetix.phone.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
