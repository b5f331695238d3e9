/*
 * Hashes the string's bytes in the platform default charset with MD5. It returns the 32-character
 * lowercase hex digest, or an empty string if MD5 is unavailable.
 */
package de.blinkt.openvpn.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encrypt {
    public static String convertStringToMD5(String value) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            md5.update(value.getBytes());

            byte[] digest = md5.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0-255, so -1 becomes "ff". Padding turns
                // 0x0a into "0a", which keeps two characters per byte.
                String s = Integer.toHexString(b & 0xff);
                while (s.length() < 2)
                    s = "0" + s;
                sb.append(s);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
