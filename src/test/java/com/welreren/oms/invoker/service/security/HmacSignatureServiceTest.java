/*
 * Checks that an HMAC signature made with one key verifies the same data, and fails for changed
 * data or for another key. Also checks that a token string parses back to its data and that base64
 * encryption round-trips.
 */
package com.welreren.oms.invoker.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HmacSignatureServiceTest {

    /**
     * Each call builds a fresh service with only the token key set, so two services differ in
     * nothing but the key.
     */
    private HmacSignatureService service(String aKey) {
        HmacSignatureService service = new HmacSignatureService();
        service.setTokenKey(aKey);
        return service;
    }

    @Test
    public void signedDataVerifiesAndTamperedDataIsRefused() throws Exception {
        HmacSignatureService service = service("secret");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("jobID", "42");
        String signature = service.getToken(data).getSignatureWithHeader();

        assertTrue(service.verify(data, signature));
        // The data changes after signing, so the old signature must no longer match.
        data.put("jobID", "43");
        assertFalse(service.verify(data, signature));
        // The original value is restored first, so that the next check fails only because of the
        // other key.
        data.put("jobID", "42");
        assertFalse(service("other").verify(data, signature));
    }

    @Test
    public void tokenParsesBackAndEncryptionRoundTrips() throws Exception {
        HmacSignatureService service = service("secret");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("user", "admin");
        SignedToken token = service.getToken(data);

        // The token's text form, parsed by the same service, must give back the signed map entry.
        assertEquals("admin", SignedToken.parse(token.toString(), service).getDataAsMap().get("user"));
        assertEquals("payload", service.decryptFromBase64(service.encryptToBase64("payload")));
    }
}
