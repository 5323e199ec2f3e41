/*
 * Builds the registration payload for a device and turns it into JSON with Gson. Each constructor
 * reads the OS version, model, manufacturer, language and current UTC offset from the platform
 * when it runs, and takes the rest from its arguments. The overloads that take a
 * RegisterInfo.DeviceType turn it into the numeric osType that is sent. toJsonString serialises
 * every field under its @SerializedName key, so the JSON keys differ from the Java field names
 * where the two don't match.
 */
package com.ixtator.sdk.auth.models;

import android.os.Build;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Locale;

//DO NOT Obfuscate
public class RegInfo extends ModelTemplate {
    /**
     * Sent under the key "deviceFingerprint". No constructor sets it; only setDeviceId does. Until
     * then it is null, and Gson's default settings leave null fields out of the JSON.
     */
    @Expose
    @SerializedName("deviceFingerprint")
    private String deviceId;

    @Expose
    @SerializedName("userName")
    private String userName;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("pushAddress")
    private String pushAddress;

    /**
     * Starts as 2. Only the DeviceType constructors and the two setOsType methods change it, and
     * those map HUAWEI to 3 and anything else to 2.
     */
    @Expose
    @SerializedName("osType")
    private int osType = 2; // 2 = android

    @Expose
    @SerializedName("osVersion")
    private String osVersion;

    @Expose
    @SerializedName("deviceModel")
    private String deviceModel;

    @Expose
    @SerializedName("deviceName")
    private String deviceName;

    @Expose
    @SerializedName("locale")
    private String locale;

    /**
     * The offset is in milliseconds and includes daylight saving when it applies, because the
     * constructors add Calendar.ZONE_OFFSET and Calendar.DST_OFFSET.
     */
    @Expose
    @SerializedName("timeZoneUTCOffset")
    private int timeZoneUTCOffset;

    @Expose
    @SerializedName("appVersion")
    private String appVersion;

    @Expose
    @SerializedName("publicKey")
    private String publicKey;

    @Expose
    @SerializedName("alias")
    private String alias;

    /**
     * Gives Gson's reflection a no-argument constructor, while outside callers must use a
     * constructor that fills in the device data.
     */
    private RegInfo() {}

    /**
     * Leaves email, phone, userName, alias and deviceId null and osType at 2. The device fields
     * are a snapshot taken when the object is built.
     */
    public RegInfo(String pushAddress, String appVersion, String publicKey) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;

        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.MODEL;
        this.deviceName = Build.MANUFACTURER;

        // getLanguage gives only the language code, such as "en", with no region part.
        this.locale = Locale.getDefault().getLanguage();

        Calendar calendar = Calendar.getInstance();
        // For example, a zone at UTC+3 with no daylight saving gives 10800000 + 0 = 10800000, and
        // UTC+1 during summer time gives 3600000 + 3600000 = 7200000.
        this.timeZoneUTCOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        this.publicKey = publicKey;
    }

    /**
     * deviceType must not be null, because a switch on a null enum throws NullPointerException.
     */
    public RegInfo(String pushAddress, String appVersion, String publicKey, RegisterInfo.DeviceType deviceType) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;

        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.MODEL;
        this.deviceName = Build.MANUFACTURER;

        this.locale = Locale.getDefault().getLanguage();

        Calendar calendar = Calendar.getInstance();
        this.timeZoneUTCOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        this.publicKey = publicKey;

        // Any other constant added to DeviceType later falls to the default branch and is sent as
        // 2.
        switch (deviceType) {
            case ANDROID:
                this.osType = 2;
                break;
            case HUAWEI:
                this.osType = 3;
                break;
            default:
                this.osType = 2;
        }
    }

    /**
     * All seven arguments are Strings, and their order (email, phone, appVersion, userName,
     * pushAddress, publicKey, alias) differs from the field order. Arguments passed in the wrong
     * order compile without error and end up in the wrong fields.
     */
    public RegInfo(String email, String phone, String appVersion, String userName, String pushAddress, String publicKey, String alias) {
        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.MODEL;
        this.deviceName = Build.MANUFACTURER;

        this.locale = Locale.getDefault().getLanguage();

        Calendar calendar = Calendar.getInstance();
        this.timeZoneUTCOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        this.email = email;
        this.phone = phone;
        this.appVersion = appVersion;
        this.userName = userName;
        this.pushAddress = pushAddress;
        this.publicKey = publicKey;
        this.alias = alias;
    }

    /**
     * Same argument order as the seven-argument constructor, plus deviceType. That value goes
     * through the same mapping and must not be null.
     */
    public RegInfo(String email, String phone, String appVersion, String userName, String pushAddress, String publicKey, String alias, RegisterInfo.DeviceType deviceType) {
        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.MODEL;
        this.deviceName = Build.MANUFACTURER;

        this.locale = Locale.getDefault().getLanguage();

        Calendar calendar = Calendar.getInstance();
        this.timeZoneUTCOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        this.email = email;
        this.phone = phone;
        this.appVersion = appVersion;
        this.userName = userName;
        this.pushAddress = pushAddress;
        this.publicKey = publicKey;
        this.alias = alias;

        switch (deviceType) {
            case ANDROID:
                this.osType = 2;
                break;
            case HUAWEI:
                this.osType = 3;
                break;
            default:
                this.osType = 2;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPushAddress() {
        return pushAddress;
    }

    public int getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getLocale() {
        return locale;
    }

    public int getTimeZoneUTCOffset() {
        return timeZoneUTCOffset;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Stores the raw number without any check, unlike the DeviceType overload below.
     */
    public void setOsType(int osType) {
        this.osType = osType;
    }

    /**
     * Uses the same mapping as the constructors: HUAWEI gives 3, ANDROID and anything else give 2.
     * A null argument throws NullPointerException.
     */
    public void setOsType(RegisterInfo.DeviceType deviceType) {
        switch (deviceType) {
            case ANDROID:
                this.osType = 2;
                break;
            case HUAWEI:
                this.osType = 3;
                break;
            default:
                this.osType = 2;
        }
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTimeZoneUTCOffset(int timeZoneUTCOffset) {
        this.timeZoneUTCOffset = timeZoneUTCOffset;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPushAddress(String pushAddress) {
        this.pushAddress = pushAddress;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toJsonString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }

    @Override
    public String toString() {
        // Uses the Java field names, so deviceId appears here where the JSON uses
        // "deviceFingerprint". publicKey, phone and email are included as they are.
        return "RegInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", userName='" + userName + '\'' +
                ", pushAddress='" + pushAddress + '\'' +
                ", osType=" + osType +
                ", osVersion='" + osVersion + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", locale='" + locale + '\'' +
                ", timeZoneUTCOffset=" + timeZoneUTCOffset +
                ", appVersion='" + appVersion + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", publicKey='" + publicKey + '\'' +
                ", alias='" + alias + '\'' +
                '}';
    }
}
