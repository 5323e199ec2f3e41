/*
 * Coordinates SDK start-up and keeps its results in static fields shared by the whole process.
 * initDSS loads the CSP providers, writes the configured license, builds the GOST TLS settings
 * from the key store and returns a numeric code from the saved blocked flag. init then loads
 * certificates from the certs.json asset into the key store, rebuilds the TLS settings, loads
 * error texts and reports a safety code through a callback, sometimes after a warning dialog. init
 * reads mCspInitialized, which only initDSS sets, so initDSS must run first or init reports
 * initCspNotInitialized. A process lifecycle observer closes the Session when the app leaves the
 * foreground or the screen turns off.
 */
package com.ixtator.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.interfaces.SdkInitCallback;
import com.ixtator.sdk.interfaces.SimpleCallback;
import com.ixtator.sdk.provider.CspProvider;
import com.ixtator.sdk.provider.KeyStoreProvider;
import com.ixtator.sdk.ui.SecurityWarningView;
import com.ixtator.sdk.utils.Constants;
import com.ixtator.sdk.utils.DssError;
import com.ixtator.sdk.utils.ResourceUtils;
import com.ixtator.sdk.utils.SafetyManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;

import ru.CryptoPro.JCSP.CSPConfig;
import ru.cprocsp.ACSP.tools.license.ACSPLicense;

public class CryptoProDss {
    /**
     * Set only by initDSS and read by init.
     */
    private static boolean mCspInitialized = false;

    /**
     * Stays null until initConnectionSettings first succeeds; a failed rebuild keeps the previous
     * value.
     */
    private static TlsConnectionSettings tlsConnectionSettings;
    /**
     * Cleared at the start of both init methods, then set true only on the paths that accept the
     * device.
     */
    private static boolean mInitialized = false;
    /**
     * Serial number that installNewLicense writes whenever the current one differs from it,
     * ignoring case.
     */
    private static final String NEW_LICENSE_NUMBER = "YOUR_CSP_LICENSE_NUMBER";

    /**
     * True while sReceiver is registered; keeps each register paired with exactly one unregister.
     */
    private static boolean sRegistered = false;
    private static BroadcastReceiver sReceiver;
    /**
     * Guards against adding a second lifecycle observer.
     */
    private static boolean sObserving;

    public static boolean isInitialized() {
        return mInitialized;
    }


    /**
     * volatile so that a thread on the fast path of getInstance sees a fully constructed object.
     */
    private static volatile CryptoProDss instance;

    private CryptoProDss() {

    }
    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the local
     * copy reads the volatile field once on the common path. The object carries no state of its
     * own; all shared state is static.
     */
    public static CryptoProDss getInstance() {
        CryptoProDss localInstance = instance;
        if (localInstance == null) {
            synchronized (CryptoProDss.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CryptoProDss();
                }
            }
        }
        return localInstance;
    }

    /**
     * SDK init method
     *
     * @return 0 if all is good,
     * -1 if the crypto CSP could not be initialized,
     * 1 if the device is blocked as unsafe,
     * -2 if the connection settings could not be created
     */
    public static int initDSS(FragmentActivity activity) {

        // Cleared first so that a failed repeat call cannot leave a true value from an earlier
        // run.
        mInitialized = false;
        // Runs before the CSP check, so the observer is in place even when this method returns -1.
        registerLifecycleObserver(activity);

        mCspInitialized = CspProvider.getInstance().initProviders(activity);
        if (!mCspInitialized) {
            return -1;
        }

        // Swallows its own errors, so a license problem never changes the return code.
        installNewLicense();

        try {
            // Assigned before the safety check, so a blocked device returning 1 still has TLS
            // settings.
            tlsConnectionSettings = initConnectionSettings();
            // Only the blocked flag restored by loadPreviousState decides the result here; no live
            // safety checks are read.
            SafetyManager safetyManager = new SafetyManager(activity, false, new HashMap<>());
            safetyManager.loadPreviousState(activity);
            boolean isUnsafe = safetyManager.getIsBlockedFlag();
            if (!isUnsafe) {
                mInitialized = true;
                return 0;
            } else {
                return 1;
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | KeyManagementException | CertificateException | IOException e) {
            // When construction throws, the assignment above never happens and
            // tlsConnectionSettings keeps its previous value, possibly null.
            return -2;
        }
    }

    /**
     * SDK init method
     *
     * @param activity FragmentActivity.this
     * @param urlsMap  URLs to servers required by application.
     *                 keys: service url names
     *                 values: urls
     */
    public static void init(FragmentActivity activity, HashMap<String, String[]> urlsMap, final SdkInitCallback sdkInitCallback) {

        mInitialized = false;

        final SafetyManager safetyManager = new SafetyManager(activity, true, urlsMap);
        boolean isCertificatesInstalled = false;
        try {
            /* Установка сертификатов */
            int loadResult = loadCerts(activity);
            if (loadResult == 0) {
                tlsConnectionSettings = initConnectionSettings();
                isCertificatesInstalled = true;
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | KeyManagementException | CertificateException | IOException e) {
            // certificates are reported as not installed
        }
        Log.i("ACSP", "Can initialize CSP.");
        // Перевод ошибок
        DssError.setPreDefinedErrorDescription(
                ResourceUtils.getHashMapResource(activity, R.xml.sdk_dss_error_description));

        // Checks run in a fixed order: CSP, then certificates, then device safety; only the first
        // failing one is reported.
        if (!mCspInitialized) {
            sdkInitCallback.onInit(Constants.CSPInitCode.initCspNotInitialized);
        } else if (!isCertificatesInstalled) {
            sdkInitCallback.onInit(Constants.CSPInitCode.initCertNotInstalled);
        } else {
            // A safe device clears the blocked flag and stores the current state as the new
            // baseline.
            if (safetyManager.isSafe()) {
                mInitialized = true;
                safetyManager.setIsBlockedFlag(false);
                safetyManager.saveCurrentState(activity);
                sdkInitCallback.onInit(Constants.CSPInitCode.initOk);
            } else {
                // The dialog appears when the safety flags changed since the saved state or the
                // unsafe state was never confirmed; an unchanged, confirmed state skips it.
                if (safetyManager.isFlagsChanged() || !safetyManager.isConfirmedUnsafe()) {
                    SecurityWarningView.showSecurityWarningDialog(activity.getSupportFragmentManager(),
                            safetyManager, new SimpleCallback() {
                                @Override
                                public void onOperationSuccessful() {
                                    // Only acceptance marks the SDK initialized; the failure
                                    // branch below reports the same code but leaves mInitialized
                                    // false.
                                    mInitialized = true;

                                    // Codes are tested in priority order: a device that is both
                                    // rooted and lacks a lock screen reports only
                                    // initDeviceRooted.
                                    if (safetyManager.isRooted()) {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceRooted);
                                    } else if (!safetyManager.hasLockScreen()) {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initLockScreenNotInstalled);
                                    } else if (safetyManager.hasOverlayApps()) {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceHasSpyPrograms);
                                    } else {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceDoesNotHaveKaspersky);
                                    }
                                }

                                @Override
                                public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                                    if (safetyManager.isRooted()) {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceRooted);
                                    } else if (!safetyManager.hasLockScreen()) {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initLockScreenNotInstalled);
                                    } else if (safetyManager.hasOverlayApps()) {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceHasSpyPrograms);
                                    } else {
                                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceDoesNotHaveKaspersky);
                                    }
                                }
                            });
                } else {
                    // A confirmed, unchanged unsafe state is accepted without asking again and
                    // saved with the blocked flag cleared.
                    mInitialized = true;
                    safetyManager.setIsBlockedFlag(false);
                    safetyManager.saveCurrentState(activity);

                    if (safetyManager.isRooted()) {
                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceRooted);
                    } else if (!safetyManager.hasLockScreen()) {
                        sdkInitCallback.onInit(Constants.CSPInitCode.initLockScreenNotInstalled);
                    } else if (safetyManager.hasOverlayApps()) {
                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceHasSpyPrograms);
                    } else {
                        sdkInitCallback.onInit(Constants.CSPInitCode.initDeviceDoesNotHaveKaspersky);
                    }
                }
            }
        }
    }

    /**
     * Reads the license through CSPConfig and calls checkAndSave only when the serial differs. A
     * nonzero status is logged and any exception is caught and logged, so this method never fails
     * its caller.
     */
    private static void installNewLicense() {
        try {
            ACSPLicense license = (ACSPLicense) CSPConfig.INSTANCE.getCSPProviderInfo().getLicense();
            String serialNumber = license.getSerialNumber();
            Log.i("ACSP", "Current license: " + license.getSerialNumber());
            if (!NEW_LICENSE_NUMBER.equalsIgnoreCase(serialNumber)) {
                Log.i("ACSP", "Found old license, replacing");
                int newLicenseStatus = license.checkAndSave(NEW_LICENSE_NUMBER, true);
                if (newLicenseStatus != 0) {
                    Log.i("ACSP", "Got license status: " + newLicenseStatus);
                }
            }
        } catch (Exception e) {
            Log.i("ACSP", "Failed to install new license", e);
        }
    }

    /**
     * Called on every initDSS, but registers the observer only once per process.
     */
    private static void registerLifecycleObserver(Context context) {
        // One observer for the process: a later initDSS adds none
        if (sObserving) return;
        sObserving = true;
        // SCREEN_OFF is a system broadcast, which reaches only receivers registered on a Context
        Context appContext = context.getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                // A new receiver is created on each start; onStop always clears sRegistered, so
                // this fresh receiver is the one registered.
                sReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Closes the session when the screen turns off while the app is in the
                        // foreground.
                        Session.closeSession();
                    }
                };
                if (!sRegistered) {
                    appContext.registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                    sRegistered = true;
                }
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                // Going to the background closes the session and drops the screen-off receiver,
                // which is needed only in the foreground.
                Session.closeSession();
                if (sRegistered) {
                    appContext.unregisterReceiver(sReceiver);
                    sRegistered = false;
                }
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {

            }
        });
    }

    private static class AssetCert {
        @Expose
        private List<String> root;
        @Expose
        private List<String> intermediate;
        @Expose
        private int version;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public List<String> getRoot() {
            return root;
        }

        public void setRoot(List<String> root) {
            this.root = root;
        }

        public List<String> getIntermediate() {
            return intermediate;
        }

        public void setIntermediate(List<String> intermediate) {
            this.intermediate = intermediate;
        }
    }

    /**
     * Wraps the KeyStoreProvider key store, so certificates added by loadCerts become trust
     * anchors; init calls it only after loadCerts returns 0.
     */
    private static TlsConnectionSettings initConnectionSettings() throws NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, KeyManagementException,
            CertificateException, IOException {
        return new TlsConnectionSettings(KeyStoreProvider.getInstance().getKeyStore());
    }

    /**
     * Package-private; Connection.init reads it through getInstance.
     */
    TlsConnectionSettings getTlsConnectionSettings() {
        return tlsConnectionSettings;
    }

    /**
     * Returns 0 after adding every certificate, 1 when the asset cannot be opened or read, and 2
     * when version is zero or negative, in which case nothing is added. The buffer is sized by
     * available() and filled by a single read, then decoded with the default charset.
     */
    private static int loadCerts(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException {
        try {
            InputStream is = context.getAssets().open("certs.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String certsJson = new String(buffer);

            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .disableHtmlEscaping()
                    .create();
            AssetCert cert = gson.fromJson(certsJson, AssetCert.class);

            final KeyStoreProvider keyStoreProvider = KeyStoreProvider.getInstance();

            // A version missing from the JSON stays 0 and also returns 2, before any certificate
            // is touched.
            if (cert.getVersion() <= 0) return 2;
            for (String item : cert.getRoot()) {
                // The alias is the decimal hashCode of the certificate text: a string whose
                // hashCode is -12345 is stored as "-12345", so the same text listed twice maps to
                // one alias.
                keyStoreProvider.addCertificate("" + item.hashCode(), item);
            }
            for (String item : cert.getIntermediate()) {
                keyStoreProvider.addCertificate("" + item.hashCode(), item);
            }
        } catch (IOException ex) {
            return 1;
        }
        return 0;
    }
}
