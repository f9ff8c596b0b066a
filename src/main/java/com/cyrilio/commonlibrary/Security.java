/*
 * Verifies a purchase by checking an RSA signature over the purchase's data against a public key
 * the caller supplies. An empty input, or any failure to decode or verify, yields false rather
 * than an exception.
 */
package com.cyrilio.commonlibrary;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks that the store signed a purchase's data. */
public class Security {

    /**
     * True only when signature (base64) is a SHA1withRSA signature of signedData under
     * base64PublicKey (X.509, base64).
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty inputs are turned away before any decoding starts.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform default charset, so signedData must encode to the same
            // bytes that were signed.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // An unreadable key or signature does not verify.
            return false;
        }
    }
}
