/*
 * Registers a React Native module named "RnWebim" to JavaScript; the class shown declares no
 * methods for JavaScript to call.
 */
package com.galnenor.rnwebim;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RnWebimModule extends ReactContextBaseJavaModule {

    public RnWebimModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RnWebim";
    }
}
