/*
 * Stand-in for React Native's bridge, the host of the lorvelix modules. The React Native these
 * modules are written for isn't served, and the served one loads a native library the JVM can't.
 * It holds only the members that the modules, their packages and the example call, with plain
 * Java maps and lists.
 */
package com.facebook.react.bridge;

/**
 * The JavaScript promise that a module method settles.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(Throwable throwable);
}
