/*
 * Verifies an in-app purchase by checking a base64 signature over the purchase JSON against an RSA
 * public key. verifyPurchase rejects empty input, builds the key with generatePublicKey, then
 * hands the key and the data to verify. No state is kept, so every call decodes the key again.
 */
package fr.beldelin.wear.watch.framework.billing;

import android.text.TextUtils;
import android.util.Base64;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * INAPP : checks that a purchase was signed by the store with the private key matching the app's
 * public key.
 */
public class Security {
    private static final String TAG = "Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey the app's public key, base64 encoded (X.509)
     * @param signedData      the purchase's original JSON
     * @param signature       the store's signature of signedData, base64 encoded
     * @return true when the signature matches
     * @throws IOException when the key can't be decoded
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // If any of the three is null or empty, the check ends with false before the key is
        // decoded, so missing input never raises an exception.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Logger.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Decodes the base64 text and reads it as an X.509 RSA key. Bad base64 and a bad key spec both
     * come out as the checked IOException, so callers of verifyPurchase handle a single failure
     * type.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider is not a problem with the data, so it is rethrown unchecked
            // instead of as an IOException.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A malformed signature string is reported as a failed match instead of being thrown.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The bytes must be exactly those the store signed; any change to the JSON, even
            // whitespace, makes verify return false.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Logger.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Logger.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Logger.w(TAG, "Signature exception.");
        }
        // Reached only after an invalid key or a signature exception, and both count as a failed
        // check.
        return false;
    }
}
