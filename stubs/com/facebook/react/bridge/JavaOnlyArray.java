/*
 * Stand-in for React Native's bridge, the host of the lorvelix modules. The React Native these
 * modules are written for isn't served, and the served one loads a native library the JVM can't.
 * It holds only the members that the modules, their packages and the example call, with plain
 * Java maps and lists.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
