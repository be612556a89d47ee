/*
 * Signs a purchase JSON with a freshly generated RSA key. verifyPurchase must accept it with the
 * matching Base64 public key, and refuse the same signature once the product id changes.
 */
package fr.beldelin.wear.watch.framework.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void acceptsASignedPurchaseAndRefusesAChangedOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The public key is passed as Base64 of its X.509 encoding, without line breaks.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String purchase = "{\"productId\":\"sku_candy\",\"purchaseState\":0}";
        // The first assertion holds only if verifyPurchase checks with this same SHA1withRSA
        // algorithm.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(purchase.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, purchase, signature));
        // Only the product id differs, so a false here shows that the signature covers the whole
        // JSON text.
        assertFalse(Security.verifyPurchase(key, purchase.replace("sku_candy", "sku_wine"), signature));
    }
}
