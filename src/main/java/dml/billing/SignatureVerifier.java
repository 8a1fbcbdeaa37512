/*
 * Checks a Base64 SHA1withRSA signature over a string against a Base64-encoded X.509 RSA public
 * key. verify rejects empty inputs, parses the key with parsePublicKey, then checks the signature
 * with verifySignature. A badly encoded signature or a failed check gives false, while a key spec
 * the RSA factory rejects gives an IOException.
 */
package dml.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

@SuppressWarnings("unused")
public class SignatureVerifier {

    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)) {
            return false;
        }
        PublicKey key = parsePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    }

    public static PublicKey parsePublicKey(String base64PublicKey) throws IOException {
        PublicKey key = null;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA algorithm is rethrown unchecked rather than reported as a bad key.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
        return key;
    }

    public static boolean verifySignature(PublicKey key, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Malformed Base64 in the signature counts as a failed verification instead of an
            // exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Encoded with the platform default charset, which must match the encoding the data
            // was signed in.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        }
        // Reached when the key cannot be used for verification or the signature cannot be
        // processed; both are reported as not verified.
        return false;
    }
}
