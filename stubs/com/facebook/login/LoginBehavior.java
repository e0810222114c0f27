package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's login behaviours; the stand-in's login screen is the same for
 * each.
 */
public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
