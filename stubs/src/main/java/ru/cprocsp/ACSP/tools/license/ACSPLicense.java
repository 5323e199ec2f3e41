/*
 * Stand-in for the crypto-provider library's licence. No licence is installed here and none can
 * be: checkAndSave refuses every number it is given.
 */
package ru.cprocsp.ACSP.tools.license;

public final class ACSPLicense {
    /** Returned by checkAndSave for every number: the licence is not accepted. */
    public static final int LICENSE_REFUSED = -1;

    public String getSerialNumber() {
        return "";
    }

    public int checkAndSave(String serialNumber, boolean save) {
        return LICENSE_REFUSED;
    }
}
