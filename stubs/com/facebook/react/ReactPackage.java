/*
 * Stand-in for React Native's bridge, the host of the lorvelix modules. The React Native these
 * modules are written for isn't served, and the served one loads a native library the JVM can't.
 * It holds only the members that the modules, their packages and the example call, with plain
 * Java maps and lists.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
