package com.ixtator.sdk.sign;

import com.ixtator.sdk.cert.models.ProviderInfo;

/**
 * A key pair made on the device for a certificate request, stored by SigningKeyInfoUtils.
 * containerShortName is the container name without its 12-character prefix.
 */
public class SigningKeyInfo {
    private String kid;
    private String containerShortName;
    private ProviderInfo providerInfo;
    private int cid;
    private int rid;
    private boolean install;

    public SigningKeyInfo(String kid, String containerShortName, ProviderInfo providerInfo, int cid, int rid) {
        this.kid = kid;
        this.containerShortName = containerShortName;
        this.providerInfo = providerInfo;
        this.cid = cid;
        this.rid = rid;
    }

    public String getKid() {
        return kid;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public int getCid() {
        return cid;
    }

    public int getRid() {
        return rid;
    }

    public boolean isInstall() {
        return install;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }
}
