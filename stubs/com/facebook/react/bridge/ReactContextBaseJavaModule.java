/*
 * Stand-in for React Native's bridge, the host of the lorvelix modules. The React Native these
 * modules are written for isn't served, and the served one loads a native library the JVM can't.
 * It holds only the members that the modules, their packages and the example call, with plain
 * Java maps and lists.
 */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
