/*
 * Verifies an SHA1-with-RSA signature over a message using a public key built into the class.
 * Verify passes the int table to dosomething, which treats the first element as an XOR value and
 * the rest as bytes of a UTF-8 string. stringTransform then XORs each char with that value, and
 * the resulting Base64 text is decoded into an X.509 public key. A null argument, or any of the
 * four caught security exceptions, leaves the result false.
 */
package im.tower.android.debug;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RSA {
    public static boolean Verify(String msg, byte[] sign) {
        boolean result = false;

        if (msg != null && sign != null) {
            try {
                PublicKey publicKey = null;
                byte[] publicKeyBytes;
                // The first element is the XOR value for stringTransform. The remaining elements
                // are byte values that dosomething turns into the Base64 text of the key.
                int[] Key = new int[] { 227, 194, 174, 194, 165, 194, 148, 194, 148, 194, 167, 194, 178, 194, 186, 194, 169, 194, 168, 194, 140, 194, 185, 194, 170, 194, 139, 194, 149, 194, 128, 194, 173, 194, 162, 194, 178, 194, 166, 194, 161, 194, 161, 194, 178, 194, 162, 194, 167, 194, 176, 194, 148, 194, 162, 194, 148, 194, 176, 194, 162, 194, 169, 194, 161, 194, 162, 194, 173, 194, 177, 194, 172, 195, 154, 194, 139, 194, 187, 195, 148, 194, 137, 194, 143, 194, 146, 194, 143, 195, 148, 194, 142, 194, 136, 194, 168, 194, 134, 194, 133, 194, 148, 194, 178, 194, 134, 194, 165, 194, 147, 194, 149, 195, 144, 194, 147, 194, 139, 194, 128, 194, 181, 194, 174, 194, 177, 194, 162, 194, 177, 194, 149, 195, 145, 194, 175, 194, 130, 194, 151, 194, 168, 194, 164, 194, 137, 195, 150, 194, 181, 194, 139, 194, 177, 194, 139, 194, 164, 194, 176, 194, 169, 194, 176, 194, 145, 194, 187, 194, 145, 194, 174, 194, 182, 195, 148, 194, 187, 195, 148, 194, 139, 194, 173, 195, 136, 195, 136, 194, 173, 194, 160, 194, 141, 194, 146, 194, 148, 194, 150, 194, 150, 194, 144, 194, 155, 194, 134, 194, 181, 194, 181, 195, 149, 194, 129, 195, 150, 195, 145, 194, 165, 194, 172, 194, 132, 194, 143, 194, 170, 194, 145, 194, 176, 194, 147, 194, 128, 194, 160, 194, 162, 194, 148, 194, 166, 194, 162, 194, 162, 194, 178, 195, 158, 195, 158 };
                String string = dosomething(Key);
                publicKeyBytes = Base64.decode(string,Base64.NO_PADDING);

                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                // X509EncodedKeySpec expects DER SubjectPublicKeyInfo bytes. Anything else makes
                // generatePublic throw InvalidKeySpecException, which is caught below and leaves
                // result false.
                publicKey = keyFactory.generatePublic(keySpec);

                Signature signature = Signature.getInstance("SHA1WithRSA");
                signature.initVerify(publicKey);
                // getBytes uses the platform default charset, so the signature only matches if the
                // signer hashed the same byte encoding of msg.
                signature.update(msg.getBytes());

                // A mismatch returns false here; a malformed signature raises SignatureException
                // instead, which also ends as false.
                result = signature.verify(sign);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public static String dosomething(int[] Keys) {
        // Element 0 is not a data byte, so the array is one shorter. For example, Keys {5, 65, 66}
        // gives bytes 65 and 66, which read as "AB"; XOR 5 then turns that into "DG".
        byte[] bytes = new byte[Keys.length - 1];
        for (int i = 1; i < Keys.length; i++) {
            // The cast keeps only the low 8 bits of each int, so the table entries are meant to
            // lie in 0 to 255.
            bytes[i - 1] = (byte) Keys[i];
        }
        String key = null;
        try {
            key = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return stringTransform(key, Keys[0]);
    }
    public static String stringTransform(String key, int method) {
        char[] newKey = key.toCharArray();
        for (int i = 0; i < newKey.length; i++) {
            // XOR with the same value undoes itself, so applying stringTransform twice returns the
            // input.
            newKey[i] = (char) ( newKey[i]^ method);
        }
        return String.valueOf(newKey);
    }
}
