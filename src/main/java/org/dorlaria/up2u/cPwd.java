/*
 * Supplies fixed salt bytes, including a 16-byte salt that combines the first 9 salt bytes with a
 * card ID.
 */
package org.dorlaria.up2u;

import java.security.InvalidKeyException;

public class cPwd {
    private static String TAG="PL_PWD";

    private static String pwdBCSalt = "snu8p9re cazx89wQS7";
    private static String pwdSalt = "we8idskxlcq4u8n&|*^ydsulagjyew";

    private static String salt = "j  3*ZS^&iuldASdsol)_AXS70&^A";

    public static String getSaltForBcrypt() {
        return pwdBCSalt;
    }

    public static byte[] getSalt16() {
        byte[] ret = new byte[16];
        System.arraycopy(salt.getBytes(),0,ret,0,16);
        return ret;
    }

    // First 9 salt bytes, with the card ID right-aligned in the 16-byte result
    public static byte[] getSaltWithCard(byte[] arCardID) throws InvalidKeyException {
        byte[] ret = new byte[16];
        // Card IDs longer than 7 bytes overwrite salt bytes. For example, a 4-byte ID fills
        // indexes 12–15 and leaves 9–11 as zero.
        if (arCardID.length > 16) throw new InvalidKeyException();
        System.arraycopy(salt.getBytes(),0,ret,0,9);
        System.arraycopy(arCardID,0,ret,16-arCardID.length,arCardID.length);
        return ret;
    }
}
