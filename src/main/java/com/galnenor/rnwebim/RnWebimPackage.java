/*
 * Exposes one native module, RnWebimModule, built with the React application context, to React
 * Native's package mechanism; it returns an empty view manager list, so the package adds no native
 * UI components.
 */
package com.galnenor.rnwebim;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RnWebimPackage implements ReactPackage {
  @Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
  	return Arrays.asList(new RnWebimModule(reactContext));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
  	return Collections.emptyList();
	}
}
