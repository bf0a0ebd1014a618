package com.DorvoLor.UnityBluetooth;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
