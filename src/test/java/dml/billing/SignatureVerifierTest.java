/*
 * Checks that SignatureVerifier accepts a SHA1withRSA signature only for the exact data that was
 * signed, with the key and the signature both passed as one-line base64.
 */
package dml.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    @Test
    public void onlyTheSignatureOfTheSameDataVerifies() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"coins\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        // The public key is passed as base64 of its X.509 encoding, the same form IAP's bind
        // receives.
        String publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verify(publicKey, data, signature));
        assertFalse(SignatureVerifier.verify(publicKey, "{\"productId\":\"gems\"}", signature));
        // An empty signature gives false rather than an exception.
        assertFalse(SignatureVerifier.verify(publicKey, data, ""));
    }
}
