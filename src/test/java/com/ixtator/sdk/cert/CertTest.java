/*
 * Drives Cert's calls against the server held by ServerTest; each test starts from a freshly
 * initialised host with a newly registered device kid. Results come through TestHost.Result
 * proxies: ok() gives the reported value and await() the outcome with its code. Changes are
 * checked through state and list, which read what getCertList shows, so each call is judged by the
 * server's listing and not by its own answer. Certificates are requested both for server-held keys
 * through getCert and for device keys through getClientCert then signRequest, with the automatic
 * and the approval templates.
 */
package com.ixtator.sdk.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.ixtator.sdk.ServerTest;
import com.ixtator.sdk.TestHost;
import com.ixtator.sdk.TestHost.Result;
import com.ixtator.sdk.cert.models.Certificate;
import com.ixtator.sdk.cert.models.ProviderInfo;
import com.ixtator.sdk.interfaces.SdkCallback;
import com.ixtator.sdk.interfaces.SdkCertificateCallback;
import com.ixtator.sdk.interfaces.SdkCertificateListCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubs.server.DssServer;

@RunWith(RobolectricTestRunner.class)
public class CertTest extends ServerTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own Cert.
     */
    private final Cert cert = new Cert();
    private FragmentActivity activity;
    private String kid;

    @Before
    public void setUp() throws Exception {
        activity = TestHost.init(server);
        kid = TestHost.register(activity, server, null);
    }

    @After
    public void plainContent() {
        // The server outlives a test, so the wrapping turned on by the device-key tests is turned
        // off again.
        server.wrapCertificates = false;
    }

    private Certificate request(String tpl, boolean client) throws Exception {
        Result<Certificate> result = new Result<>();
        // A device key gets a request with CN only; a server-held key gets CN and O, and the
        // subject check below looks for CN=Test User.
        if (client) cert.getClientCert(activity, kid, DssServer.CA_ID, tpl, Map.of("CN", "Device key"), result.as(SdkCertificateCallback.class));
        else cert.getCert(activity, kid, DssServer.CA_ID, tpl, Map.of("CN", "Test User", "O", "Test"), result.as(SdkCertificateCallback.class));
        return result.ok();
    }

    private List<Certificate> list() throws Exception {
        Result<List<Certificate>> result = new Result<>();
        cert.getCertList(activity, kid, result.as(SdkCertificateListCallback.class));
        return result.ok();
    }

    /** The state getCertList shows for the request rid, or null when it is not listed. */
    private String state(int rid) throws Exception {
        // A linear scan of the listing; null when the request has left it, as after a delete.
        for (Certificate listed : list()) if (listed.getRid() == rid) return listed.getState();
        return null;
    }

    private static Result<Void> done() {
        return new Result<>();
    }

    @Test
    public void certificateCallsChangeTheServersState() throws Exception {
        Certificate issued = request(DssServer.TPL_AUTO, false);
        assertEquals("active", issued.getState());
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(issued.getContent())));
        assertTrue(x509.getSubjectX500Principal().getName().contains("CN=Test User"));
        // The change calls take the cid as text, while rid stays an int to match against getRid.
        String cid = String.valueOf(issued.getCid());
        int rid = issued.getRid();

        Result<Void> named = done();
        cert.setNameCert(activity, kid, cid, "Main", named.as(SdkCallback.class));
        named.ok();
        Result<Void> chosen = done();
        cert.setDefaultCert(activity, kid, cid, true, chosen.as(SdkCallback.class));
        chosen.ok();
        Certificate listed = list().get(0);
        assertEquals("Main", listed.getName());
        assertTrue(listed.getIsDefault());

        Result<Void> held1 = done();
        cert.suspendCert(activity, kid, cid, 0, 0, held1.as(SdkCallback.class));
        held1.ok();
        // Suspending shows as hold in the listing, and resuming brings back active.
        assertEquals("hold", state(rid));
        Result<Void> resumed = done();
        cert.resumeCert(activity, kid, cid, resumed.as(SdkCallback.class));
        resumed.ok();
        assertEquals("active", state(rid));
        Result<Void> revoked = done();
        cert.revokeCert(activity, kid, cid, 1, 0, revoked.as(SdkCallback.class));
        revoked.ok();
        assertEquals("revoked", state(rid));

        // a refused request reports the code and the text for the server's error key
        Result<Void> refused = done();
        // Resuming a revoked certificate is refused: the server's 400 and the text its error key
        // maps to.
        cert.resumeCert(activity, kid, cid, refused.as(SdkCallback.class));
        assertEquals(Integer.valueOf(400), refused.await().code);
        assertEquals("The request is not valid", refused.description);

        Result<Void> installed = done();
        // Installing the issued content adds a second entry beside the original request.
        cert.setCert(activity, kid, issued.getContent(), installed.as(SdkCallback.class));
        installed.ok();
        assertEquals(2, list().size());
        Result<Void> deleted = done();
        // Deleting by cid removes the request with rid, leaving only the installed copy.
        cert.deleteCert(activity, kid, cid, null, deleted.as(SdkCallback.class));
        deleted.ok();
        assertEquals(null, state(rid));
        assertEquals(1, list().size());

        Result<Void> neither = done();
        cert.deleteCert(activity, kid, null, null, neither.as(SdkCallback.class));
        // With neither a cid nor a rid the call fails with 70.
        assertEquals(Integer.valueOf(70), neither.await().code);
    }

    @Test
    public void requestForApprovalStaysPendingUntilIssued() throws Exception {
        Certificate pending = request(DssServer.TPL_APPROVAL, false);
        assertEquals("pending", pending.getState());
        // A pending request has no certificate yet, so its cid is 0.
        assertEquals(0, pending.getCid());
        server.approve(pending.getRid());
        assertEquals("active", state(pending.getRid()));
        Result<Void> deleted = done();
        // A request approved after it was made is deleted by its rid, with no cid.
        cert.deleteCert(activity, kid, null, String.valueOf(pending.getRid()), deleted.as(SdkCallback.class));
        deleted.ok();
        assertEquals(0, list().size());
    }

    private Certificate signRequest(Certificate template, String container) throws Exception {
        Result<Certificate> result = new Result<>();
        cert.signRequest(activity, kid, "", template, new ProviderInfo("GOST R 34.10-2012 provider", 80,
                "\\\\.\\HDIMAGE\\" + container), result.as(SdkCertificateCallback.class));
        return result.ok();
    }

    @Test
    public void deviceKeyIsCertifiedAndInstalledAtOnce() throws Exception {
        server.wrapCertificates = true; // request and certificate come in lines
        Certificate issued = signRequest(request(DssServer.TPL_AUTO, true), "auto-" + kid);
        assertEquals("active", issued.getState());
        assertTrue(cert.checkIfInstalled(activity, "", issued));
        assertTrue(cert.checkIfAccessibleOnThisDevice(activity, "", issued.getCid(), issued.getRid()));
        // A cid and rid that were never issued are not accessible.
        assertFalse(cert.checkIfAccessibleOnThisDevice(activity, "", issued.getCid() + 100, issued.getRid() + 100));
    }

    @Test
    public void pendingDeviceKeyCertificateIsInstalledLater() throws Exception {
        server.wrapCertificates = true;
        Certificate pending = signRequest(request(DssServer.TPL_APPROVAL, true), "approval-" + kid);
        assertEquals("pending", pending.getState());
        // A pending request is not installed, yet rid alone, with cid 0, makes it accessible here.
        assertFalse(cert.checkIfInstalled(activity, "", pending));
        assertTrue(cert.checkIfAccessibleOnThisDevice(activity, "", 0, pending.getRid()));

        server.approve(pending.getRid());
        Certificate issued = null;
        // The listed entry carries the content issued on approval, which installCertificate needs.
        for (Certificate listed : list()) if (listed.getRid() == pending.getRid()) issued = listed;
        assertEquals("active", issued.getState());
        Result<Void> installed = done();
        cert.installCertificate(activity, issued, "", installed.as(SdkCallback.class));
        installed.ok();
        assertTrue(cert.checkIfInstalled(activity, "", issued));
    }
}
