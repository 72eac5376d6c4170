package com.lorvelix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a module from its package and calls it as React Native does.
 */
public final class ModuleCalls {
    private ModuleCalls() {
    }

    public interface Call {
        void run(Promise promise) throws Exception;
    }

    /** The package's module over a context whose current activity is the one given. */
    public static NativeModule moduleOf(ReactPackage reactPackage, Activity activity) {
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        return reactPackage.createNativeModules(context).get(0);
    }

    /** Calls a module method with a promise; returns what it resolved, or "rejected" and the code. */
    public static Object settle(Call method) throws Exception {
        List<Object> outcomes = new ArrayList<>();
        method.run(new Promise() {
            public void resolve(Object value) { outcomes.add(value); }
            public void reject(String code, String message) { outcomes.add("rejected " + code); }
            public void reject(String code, Throwable throwable) { outcomes.add("rejected " + code); }
            public void reject(Throwable throwable) { outcomes.add("rejected " + throwable); }
        });
        assertEquals("settled once: " + outcomes, 1, outcomes.size());
        return outcomes.get(0);
    }
}
