/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves. It
 * records nothing and sends nothing; it only lets the screens' tracking calls run.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
