/*
 * Holds registration details and a device type, and turns them into JSON with Gson. Unlike RegInfo
 * it has no @SerializedName keys, so the JSON keys are the Java field names. Its nested DeviceType
 * enum is also what RegInfo maps to a numeric osType. Constructors that take no device name use
 * the platform manufacturer string, and those that take no DeviceType use ANDROID.
 */
package com.ixtator.sdk.auth.models;

import android.os.Build;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.GsonBuilder;

//DO NOT Obfuscate
public class RegisterInfo extends ModelTemplate {
    private String token;

    private String phone;

    private String email;

    private String pushAddress;

    private String appVersion;

    private String userName;

    private String deviceName;

    /**
     * Gson writes this as the constant's name, "ANDROID" or "HUAWEI".
     */
    private DeviceType deviceType = DeviceType.ANDROID;

    /**
     * Leaves every field null except deviceType, which keeps its ANDROID default.
     */
    public RegisterInfo() {}

    /**
     * Leaves userName, phone, email and token null.
     */
    public RegisterInfo(String pushAddress, String appVersion) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;
        this.deviceName = Build.MANUFACTURER;
        this.deviceType = DeviceType.ANDROID;
    }
    /**
     * The deviceType argument is stored as given. A null is not rejected here and is then left out
     * of the JSON.
     */
    public RegisterInfo(String pushAddress, String appVersion, DeviceType deviceType) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;
        this.deviceName = Build.MANUFACTURER;
        this.deviceType = DeviceType.ANDROID;
        this.deviceType = deviceType;
    }

    /**
     * Takes userName, phone, email and token in that order. All are Strings, so swapped arguments
     * still compile.
     */
    public RegisterInfo(String pushAddress, String appVersion, String userName, String phone, String email, String token) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;
        this.userName = userName;
        this.phone = phone;
        this.email = email;
        this.token = token;
        this.deviceName = Build.MANUFACTURER;
        this.deviceType = DeviceType.ANDROID;
    }

    public RegisterInfo(String pushAddress, String appVersion, String userName, String phone, String email, String token, DeviceType deviceType) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;
        this.userName = userName;
        this.phone = phone;
        this.email = email;
        this.token = token;
        this.deviceName = Build.MANUFACTURER;
        this.deviceType = deviceType;
    }

    /**
     * This overload and the one before both take seven arguments and differ only in the last type,
     * String deviceName or DeviceType. A literal null as the seventh argument is therefore
     * ambiguous and won't compile without a cast.
     */
    public RegisterInfo(String pushAddress, String appVersion, String userName, String phone, String email, String token, String deviceName) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;
        this.userName = userName;
        this.phone = phone;
        this.email = email;
        this.token = token;
        this.deviceName = deviceName;
        this.deviceType = DeviceType.ANDROID;
    }

    /**
     * Sets every field from its arguments and reads nothing from the platform.
     */
    public RegisterInfo(String pushAddress, String appVersion, String userName, String phone, String email, String token, String deviceName, DeviceType deviceType) {
        this.pushAddress = pushAddress;
        this.appVersion = appVersion;
        this.userName = userName;
        this.phone = phone;
        this.email = email;
        this.token = token;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getPushAddress() {
        return pushAddress;
    }

    public void setPushAddress(String pushAddress) {
        this.pushAddress = pushAddress;
    }

    /**
     * This is the only way to change deviceName after construction.
     */
    public void SetDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The keys are the Java field names, null fields are left out, and HTML escaping is off.
     */
    @Override
    public String toJsonString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }

    /**
     * RegInfo turns ANDROID into osType 2 and HUAWEI into 3.
     */
    public enum DeviceType {
        ANDROID,
        HUAWEI;
    }
}
