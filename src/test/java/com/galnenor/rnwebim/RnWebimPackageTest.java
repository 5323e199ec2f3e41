/*
 * Checks under Robolectric that RnWebimPackage registers exactly one native module, an
 * RnWebimModule, and no view managers.
 */
package com.galnenor.rnwebim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RnWebimPackageTest {

    @Test
    public void givesItsModuleAndNoViews() {
        // Wraps Robolectric's application in a React context, which is enough for both factory
        // methods; each is called on its own package instance.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new RnWebimPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof RnWebimModule);
        assertTrue(new RnWebimPackage().createViewManagers(context).isEmpty());
    }
}
