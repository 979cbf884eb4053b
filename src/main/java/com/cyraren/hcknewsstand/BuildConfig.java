package com.cyraren.hcknewsstand;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
