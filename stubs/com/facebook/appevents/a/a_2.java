/*
 * Stand-in for the ad/analytics SDK's set-up entry points that PainterActivity calls; the SDK itself
 * is a service this project does not rebuild, so the calls only keep what they are given.
 */
package com.facebook.appevents.a;

public final class a_2 {
    public static String appKey;
    public static String appId;

    public static void a(String key) {
        appKey = key;
    }

    public static void b(String id) {
        appId = id;
    }
}
