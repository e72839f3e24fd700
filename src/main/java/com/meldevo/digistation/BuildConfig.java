package com.meldevo.digistation;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
