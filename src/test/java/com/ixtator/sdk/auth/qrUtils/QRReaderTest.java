package com.ixtator.sdk.auth.qrUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.Base64;

import com.ixtator.sdk.auth.models.RawQR;
import com.ixtator.sdk.auth.models.Transaction;
import com.ixtator.sdk.interfaces.SdkQrCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QRReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what getQRCode reported. */
    private static class Result implements SdkQrCallback {
        RawQR qr;
        Integer code;

        @Override public void onOperationSuccessful(RawQR qrId) { qr = qrId; }
        @Override public void onOperationFailed(int status, String message, Throwable throwable) { code = status; }
        @Override public void onOperationCancelled() { code = -1; }
    }

    private Result read(String qrText) {
        Result result = new Result();
        QRReader.getQRCode(context, Base64.encodeToString(qrText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), result);
        return result;
    }

    @Test
    public void everyAcceptedTypeIsParsed() {
        String[] codes = {
                "{\"type\":\"kinit\",\"data\":{\"kid\":\"k1\",\"keyContent\":\"AAEC\",\"serviceUrl\":\"https://dss.local\"}}",
                "{\"type\":\"Verification\",\"data\":{\"uid\":\"u1\",\"kid\":\"k1\",\"seed\":\"s\"}}",
                "{\"type\":\"newdev\",\"data\":{\"kid\":\"k1\"}}",
                "{\"type\":\"Transaction\",\"data\":{\"uid\":\"t1\",\"operation\":{\"transactionId\":\"t1\"}}}"};
        for (String code : codes) {
            Result result = read(code);
            assertNull(code, result.code);
            assertEquals(code.substring(9, code.indexOf("\"", 9)), result.qr.getType());
        }
    }

    @Test
    public void scannedTransactionBecomesTheLoadedOne() {
        Result result = read("{\"type\":\"transaction\",\"data\":{\"uid\":\"t7\",\"operation\":{\"transactionId\":\"t7\"}}}");
        assertNull(result.code);
        assertEquals("t7", Transaction.getInstance().getUid());
        assertEquals("t7", Transaction.getInstance().getOperation().getTransactionId());
    }

    @Test
    public void unknownTypeAndBrokenDataGive19() {
        assertEquals(Integer.valueOf(19), read("{\"type\":\"coupon\",\"data\":{}}").code);
        assertEquals(Integer.valueOf(19), read("{\"type\":\"kinit\"}").code);
        assertEquals(Integer.valueOf(19), read("not json").code);
    }

    @Test
    public void textThatIsNotBase64Gives21() {
        Result result = new Result();
        QRReader.getQRCode(context, "%%%not base64%%%", result);
        assertEquals(Integer.valueOf(21), result.code);
        assertNull(result.qr);
    }
}
