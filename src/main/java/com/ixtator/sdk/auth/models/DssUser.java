/*
 * Immutable snapshot of one stored key. It is filled once through the constructor and then only
 * read through getters, so instances can be handed around without being changed.
 */
package com.ixtator.sdk.auth.models;

/**
 * One stored key as the app sees it.
 */
public class DssUser {
    private final String kid;
    private final String uid;
    private final String alias;
    private final String state;
    private final String profile;
    /**
     * Same epoch-second scale as Device's fields, so a key is within its validity when notBefore
     * <= now <= notAfter, with now in seconds.
     */
    private final long notBefore;
    private final long notAfter;
    private final String serviceUrl;
    private final String keyName;
    private final boolean isStrong;

    /**
     * Values are stored as given, with no checks; a null string stays null for its getter.
     */
    public DssUser(String kid, String uid, String alias, String state, String profile, long notBefore,
                   long notAfter, String serviceUrl, String keyName, boolean isStrong) {
        this.kid = kid;
        this.uid = uid;
        this.alias = alias;
        this.state = state;
        this.profile = profile;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.serviceUrl = serviceUrl;
        this.keyName = keyName;
        this.isStrong = isStrong;
    }

    public String getKid() {
        return kid;
    }

    public String getUid() {
        return uid;
    }

    public String getAlias() {
        return alias;
    }

    public String getState() {
        return state;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * Epoch seconds.
     */
    public long getNotBefore() {
        return notBefore;
    }

    /**
     * Epoch seconds.
     */
    public long getNotAfter() {
        return notAfter;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getKeyName() {
        return keyName;
    }

    public boolean isStrong() {
        return isStrong;
    }
}
