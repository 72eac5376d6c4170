/*
 * Gives React Native exactly one native module each time the bridge asks: a JsonHelper built on
 * the given application context.
 */
package com.lorvelix.utils.encryptionModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the JsonHelper module with React Native.
 */
public class LoggerHelper implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The singleton list cannot be changed, so this package never exposes more than this one
        // module.
        return Collections.<NativeModule>singletonList(new JsonHelper(reactContext));
    }
}
