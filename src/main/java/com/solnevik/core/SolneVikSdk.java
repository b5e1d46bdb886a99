package com.solnevik.core;

public class SolneVikSdk {
    /**
     * The app's Google Play public key (Base64 RSA), set by the game; purchases are validated against it.
     */
    public static String PUBLIC_KEY = "";
}
