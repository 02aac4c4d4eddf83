/*
 * Holds eight strings, each set and read through a plain setter and getter with no other logic.
 * DatabaseReference.setValue reads it through its public no-argument getters, so each getter name
 * becomes a stored key: the "get" prefix is dropped and the next letter is lowercased. A property
 * left null is left out of the stored map.
 */
package com.zenritia.autorepeatcall.model;

/**
 * One launch's report to the realtime database; its getters name the stored properties.
 */
public class ActiveUser {
    private String requestId;
    private String appName;
    private String deviceId;
    private String deviceVersion;
    private String deviceManufacturer;
    private String deviceModel;
    /**
     * Null when no account name on the device is an email address; the stored map then has no
     * email key.
     */
    private String email;
    /**
     * The launch test expects the default zone's ID here.
     */
    private String timeZone;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
