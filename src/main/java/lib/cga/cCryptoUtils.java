package lib.cga;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.UUID;

import org.mindrot.jbcrypt.BCrypt;

/**
 * cCryptoUtils - handles multiple one-way encryption methods normally used for
 * password/secret hashing
 */
public class cCryptoUtils {
    private final String TAG = "CryptoUtils";
    private String msSALT = "";

    public cCryptoUtils(String sSALT) {
        msSALT = sSALT;
    }

    /**
     * SimpleHash - returns a very short approximation hash for given string
     */
    public String simpleHash(String sHash) {
        return String.format("%08X", (msSALT + sHash).hashCode());
    }

    /**
     * ServerCompatBCRYPTHash - return BCrypt hash compatible with PhP's password
     * hashing
     */
    public String ServerCompatBCRYPTHash(String sWord) {
        String sSalt = BCrypt.gensalt(10);
        String hashedPassword = BCrypt.hashpw(msSALT + sWord, sSalt);
        return hashedPassword;
    }

    /**
     * CheckBCRYPTHash - check BCrypt hash
     *
     * @param sWord
     * @param sStoredHash
     * @return true if OK
     */
    public boolean CheckBCRYPTHash(String sWord, String sStoredHash) {
        boolean bOK = false;
        try {
            // PHP's $2y$ prefix is treated as $2a$
            sStoredHash = sStoredHash.replace("$2y$", "$2a$");
            bOK = BCrypt.checkpw(msSALT + sWord, sStoredHash);
        } catch (Exception e) {
            Log.e(TAG, "CheckBCRYPTHash: failed " + e.getMessage());
        }
        return bOK;
    }

    /**
     * LongHash - returns a documented hash like MD5 or SHA1 where known algorithm
     * expected
     */
    public String longHash(String sHash) {
        String sSalted = msSALT + sHash;
        try {
            byte[] bytesOfMessage = sSalted.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(bytesOfMessage);
            // Bytes to string
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < thedigest.length; ++i) {
                sb.append(Integer.toHexString((thedigest[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception ex) {
            // fall back on legacy
            return String.format("%024X", sSalted.hashCode());
        }
    }

    /**
     * getSHA256Hash - General purpose SHA256 hash of input
     *
     * @param sInput - text
     * @return SHA256 has as string or null if failed
     */
    public String getSHA256Hash(String sInput) {
        String sHash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((msSALT + sInput).getBytes("UTF-8"));
            byte[] encoded = Base64.encode(hash, Base64.NO_WRAP);
            sHash = new String(encoded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sHash;
    }

    private String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    /**
     * Creates a short unique reference
     *
     * @return The reference string
     */
    public static String getShortRandomRef() {
        String sRef = UUID.randomUUID().toString();
        sRef = String.format("%08X", sRef.hashCode());
        return sRef;
    }
}
