package com.ixtator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.ixtator.sdk.auth.keysUtils.JniUtils;
import com.ixtator.sdk.auth.keysUtils.Keys;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.auth.models.Device;
import com.ixtator.sdk.auth.models.RegInfo;
import com.ixtator.sdk.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.DssServer;

/** Does a host app's part for the tests: a safe device, initDSS and init, keys from the server stand-in. */
public final class TestHost {
    /** The default password: keys stored with it open without any screen. */
    public static final String PASSWORD = "11111111";

    public static final String PROTECTION_APP = "com.kaspersky.kes";

    /** A device that passes SafetyManager's checks: not rooted, a lock screen, the protection app. */
    public static void makeDeviceSafe(Context context) {
        setRooted(false);
        setLockScreen(context, true);
        PackageInfo protection = new PackageInfo();
        protection.packageName = PROTECTION_APP;
        protection.applicationInfo = new ApplicationInfo();
        protection.applicationInfo.packageName = PROTECTION_APP;
        shadowOf(context.getPackageManager()).installPackage(protection);
    }

    public static void setRooted(boolean rooted) {
        ShadowBuild.setTags(rooted ? "test-keys" : "release-keys");
    }

    public static void setLockScreen(Context context, boolean secure) {
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
    }

    /** Makes the device pass SafetyManager's checks, then runs initDSS and init (initOk expected). */
    public static FragmentActivity init(DssServer server) {
        makeDeviceSafe(org.robolectric.RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(0, CryptoProDss.initDSS(activity));
        HashMap<String, String[]> urls = new HashMap<>();
        urls.put("dss", new String[]{server.url()});
        Constants.CSPInitCode[] code = new Constants.CSPInitCode[1];
        CryptoProDss.init(activity, urls, c -> code[0] = c);
        assertEquals(Constants.CSPInitCode.initOk, code[0]);
        return activity;
    }

    /**
     * Registers a device of uid (null: a new user) with the server and the transport key, opens its
     * keys once with the default password, which sets their flags and strong mark, and stores them
     * without protection. Returns the kid.
     */
    public static String register(Context context, DssServer server, String uid) throws Exception {
        long[] transport = new long[1];
        assertEquals(0, JniUtils.getTransportKeyJNI(transport));
        String publicKey = Base64.encodeToString(JniUtils.getPublicKeyInfoJNI(transport[0], new int[1]), Base64.NO_WRAP);
        String deviceJson = server.register(uid, new RegInfo("push", "1.0", publicKey).toJsonString(), PASSWORD, 0);
        Device device = new Gson().fromJson(deviceJson, Device.class);
        Keys keys = Keys.getKeysFromDevice(context, JniUtils.getJni(), device, transport[0]);
        Session session = Session.decryptBothKeys(keys, PASSWORD);
        assertTrue(session.changeProtectionType(Constants.KeyProtectionType.NO_PROTECTION));
        session.saveStrongType(context);
        session.saveKeys(context);
        return device.getKid();
    }

    /**
     * What an SDK callback reported. as(type) gives that callback interface: a method whose name
     * has "Failed" or "Timeout" records a failure (code and description when it has them), any
     * other records its argument as the value.
     */
    public static final class Result<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        public T value;
        public Integer code;
        public String description;

        @SuppressWarnings("unchecked")
        public <C> C as(Class<C> type) {
            return (C) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                if (method.getName().contains("Failed") || method.getName().contains("Timeout")) {
                    code = args != null && args[0] instanceof Integer ? (Integer) args[0] : -1;
                    description = args == null ? null : args[0] instanceof Error ? ((Error) args[0]).getMessage() : (String) args[1];
                } else {
                    value = args == null ? null : (T) args[0];
                }
                done.countDown();
                return null;
            });
        }

        /** Waits up to 30 s for the callback, running the main looper meanwhile. */
        public Result<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 30_000;
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("no callback", System.currentTimeMillis() < end);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        /** The value, after checking that no failure came. */
        public T ok() throws InterruptedException {
            await();
            assertEquals("failed: " + description, null, code);
            return value;
        }
    }
}
