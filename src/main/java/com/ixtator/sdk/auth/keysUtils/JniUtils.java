package com.ixtator.sdk.auth.keysUtils;

/**
 * Lint warnings are suppressed for the whole class, including the unused ones.
 */
@SuppressWarnings({"unused", "all"})
public class JniUtils{
    public static final int CALG_HMAC_GR3411_2012_256 = 0x8034;

    private String mKeyProtectionFlags;
    // Volatile is required for the double-checked locking in getJni. Without it, another thread
    // could see a non-null reference before the constructor has finished.
    private volatile  static JniUtils instance;

    // Returns the single shared instance and creates it on first use. Only callers that find it
    // unset take the lock; later calls read the volatile field once and return.
    public static JniUtils getJni() {
        // Reads the volatile field into a local so the fast path does only one volatile read.
        JniUtils localInstance = instance;
        if (localInstance == null) {
            synchronized (JniUtils.class) {
                // Re-reads under the lock because another thread may have created the instance
                // while this one was waiting.
                localInstance = instance;
                if (localInstance == null) {
                    // Assigns both fields at once so the method returns the object it just
                    // published.
                    instance = localInstance = new JniUtils();
                }
            }
        }
        return localInstance;
    }

    // Private, so the only way to get an instance is getJni.
    private JniUtils() {
    }

    static{
        // Runs once, when the class is initialized. If the library cannot be loaded,
        // UnsatisfiedLinkError is thrown and the class fails to initialize, so no native method
        // here is usable.
        System.loadLibrary("jni_mydss_cryptlib");
    }

    String messageMe(String message) {
        System.out.println(message);
        return message;
    }

    // An instance method, unlike most natives here, so callers need the object from getJni.
    // One-element arrays such as err_code and phHandle are out-parameters: Java passes primitives
    // by value, so native code writes the result into index 0. Lengths are passed separately from
    // their arrays. Keys treats a null return as failure.
    native byte[] decryptEncryptedKeyJNI(
            long pHHandle,
            byte[] UserPublicKey,
            int UserPublicKeyLen,
            byte[] EncryptedBlobs,
            int EncryptedBlobsLen,
            int[] err_code
    );
    /**
     * Generate HMAC
     * @param hHandle     Handle
     * @param Data        Raw data
     * @param AlgHmac     Hash algorithm
     * @return Error code (0 - ok)
     */
    public static native int generateHMACJNI(
            long hHandle,
            byte[] Data,
            int DataLen,
            int AlgHmac,
            byte[] Hmac
    );
    /**
     * Generate random array
     * @param RandomData   Random array
     * @return Error code (0 - ok)
     */
    public static native int genNonceJNI(
            byte[] RandomData
    );

    /**
     * Add entropy
     * @param Entropy Entropy string
     * @return Error code (0 - ok)
     */
    public native int addEntropyJNI(String Entropy);


    /**
     * Free session handle
     * @return Error code (0 - ok)
     */
    native int freeHandleJNI(long hHandle);

    /**
     * Import encrypted key
     * @param KID Key id
     * @param KID_Len Key id length
     * @param key Incoming key
     * @param Password Password
     * @param PasswordLen  Password length in bytes
     * @param phHandle  Session handle
     * @param err_code Error code (0 - ok)
     * @return Error code (0 - ok)
     */
    public static native int importEncryptedKeyJNI(
            byte[] KID,
            int KID_Len,
            byte[] key,
            byte[] Password,
            int PasswordLen,
            long[] phHandle,
            int[] err_code
    );

    /**
     * Export key
     * @param hHandle                  Session handle
     * @param KID                      Key id
     * @param KID_Len                  Key id length
     * @param Password                 Password
     * @param PasswordLen              Password length in bytes
     * @param AlgID                    Algorithm identifier
     * @param KeyProtectTypes          Key protection flags
     * @param err_code                 Error code (0 - ok)
     * @return Key blob
     */
    public static native byte[] exportKeyJNI(
            long hHandle,
            byte[] KID,
            int KID_Len,
            byte[] Password,
            int PasswordLen,
            int AlgID,
            char KeyProtectTypes,
            int[] err_code
    );
    /**
     * Get public key information
     * @param hHandle        Session handle
     * @param err_code       Error code (0 - ok)
     * @return Public key
     */
    public static native byte[] getPublicKeyInfoJNI(
            long hHandle,
            int[] err_code
    );

    /**
     * Get transport key
     * @param phHandle  Session handle
     * @return Error code (0 - ok)
     */
    public static native int getTransportKeyJNI(
            long[] phHandle
    );

    // Null until saveFlagsImportKey has run; that is the only place the field is assigned.
    String getKey_protection_flags() {
        return mKeyProtectionFlags;
    }
    private  void saveField(String Password){

    }
    private void saveFlagsImportKey(String key_protection_flags){
        mKeyProtectionFlags = key_protection_flags;
    }
    /**
     * Create keypair
     * @param provName    Provider name
     * @param provType    Provider type
     * @param keyName     Key name
     * @return Error code (0 - ok)
     */
    public static native int createKey(
            String provName,
            int provType,
            String keyName,
            String keyPassword
    );

    /**
     * List of keys
     * @param error_code  Error code (0 - ok)
     * @return List of keys
     */
    public static native String[] listKeys(
            String session,
            int KeyProtectionFlags,
            int[] error_code
    );

    /**
     * Sign data
     * @param provName         Provider name
     * @param keyName           Key name
     * @param packData           Data
     * @param packDataLen        Data len
     * @param error_code         Error code (0 - ok)
     */
    public static native byte[] sign(
            String provName,
            int provType,
            String keyName,
            String keyPassword,
            boolean transformToRaw,
            byte[] packData,
            int packDataLen,
            int[] error_code
    );

    /**
     * Sign CMS
     * @param provName         Provider name
     * @param keyName           Key name
     * @param packData           Data
     * @param packDataLen        Data len
     * @param error_code         Error code (0 - ok)
     */
    public static native byte[] signCms(
            String provName,
            int provType,
            String keyName,
            String keyPassword,
            boolean Detached,
            byte[] packData,
            int packDataLen,
            int[] error_code
    );
    /**
     * Decrypt CMS
     * @param provName         Provider name
     * @param keyName           Key name
     * @param packData           Data
     * @param packDataLen        Data len
     * @param error_code         Error code (0 - ok)
     */
    public static native byte[] decryptCms(
            String provName,
            int provType,
            String keyName,
            String keyPassword,
            byte[] packData,
            int packDataLen,
            int[] error_code
    );

    /**
     * Decrypt XML
     * @param provName         Provider name
     * @param keyName           Key name
     * @param packData           Data
     * @param packDataLen        Data len
     * @param xml           Original xml
     * @param xmlLen           Original xml len
     * @param error_code         Error code (0 - ok)
     */
    public static native byte[] decryptXml(
            String provName,
            int provType,
            String keyName,
            String keyPassword,
            boolean DecryptByOAEP,
            byte[] packData,
            int packDataLen,
            byte[] xml,
            int xmlLen,
            int[] error_code
    );

    /**
     * Delete keypair
     * @param provName         Provider name
     * @param keyName           Key name
     * @return Error code
     */
    public static native int deleteKeyPair(
            String provName,
            int provType,
            String keyName
    );

    /**
     * Install certificate
     * @param provName  Provider name
     * @param keyName     Key name
     * @return Error code
     */
    public static native int installCertificate(
            String provName,
            int provType,
            String keyName,
            String keyPassword,
            byte[] cert,
            int certLen
    );

    /**
     *	Generate signed certificate request
     *	@param certLen						Data length in bytes
     *	@param error_code					Error code (0 - ok)
     */
    public static native byte[]  signCertificateRequest(
            String provName ,
            int provType,
            String keyName,
            String keyPassword,
            byte[] cert,
            int certLen,
            int[] error_code
    );

    // Returns the same value as the public constant.
    int getCALG_HMAC_GR3411_2012_256() {
        return CALG_HMAC_GR3411_2012_256;
    }
}
