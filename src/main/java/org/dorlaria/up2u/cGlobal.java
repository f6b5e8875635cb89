/*
 * Keeps app-wide static state: an AES-encrypted SharedPreferences store, cached app version name
 * and code, the shared database, and the current Context. Init must run first: it stores the
 * context, builds the cipher key, opens the preferences file, caches version info, then opens the
 * database once. Every stored value is a string. Typed getters and setters format numbers with
 * Locale.UK and go through setPref/getPref, which Base64-encode the encrypted UTF-8 bytes. One
 * shared Editor is reused across writes.
 */
package org.dorlaria.up2u;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import java.security.Key;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Application-wide state: encrypted preferences, database and app version info
public final class cGlobal {
    private final static String TAG = "PC_GLOBAL";

    public static Integer iAppVersion = 0;
    public static cDatabase cdb;
    public static GPSService gps;
    private static String sAppVersion;
    private static SharedPreferences.Editor editor;
    private static Context current_context;

    public static SharedPreferences sharedP;

    public static void Init(Context iCurrentContext) {
        setCurrentContext(iCurrentContext);
        initSharedPrefsCipher();
        // The key is built before sharedP is opened, so later getPref calls can decrypt.
        if (sharedP==null) sharedP = iCurrentContext.getSharedPreferences("UP2UCARDENC",
                Context.MODE_PRIVATE);
        getAppVersion(iCurrentContext);
        getAppVersionCode(iCurrentContext);
        InitDatabase(iCurrentContext);
    }

    /**
     * The default is formatted and sent through the string getter, then parsed back; e.g. an
     * absent key with default 5 gives "5", which parses to 5. If the stored text does not parse,
     * the default is returned.
     */
    public static Integer getPref(String key, Integer value) {
        try {
            return Integer.parseInt(getPref(key, String.format(Locale.UK, "%d", value)));
        } catch (NumberFormatException nfe) {
            Log.v(TAG, nfe.getMessage());
            return value;
        }
    }

    public static Long getPrefL(String key, Long value) {
        return getPref(key, value);
    }


    public static Long getPref(String key, Long value) {
        try {
            return Long.parseLong(getPref(key, String.format(Locale.UK, "%d", value)));
        } catch (NumberFormatException nfe) {
            Log.v(TAG, nfe.getMessage());
            return value;
        }
    }

    public static double getPrefD(String key, double value) {
        try {
            return Double.parseDouble(getPref(key, String.format(Locale.UK, "%f", value)));
        } catch (NumberFormatException nfe) {
            Log.v(TAG, nfe.getMessage());
            return value;
        }
    }

    public static String getPref(String key) {
        return getPref(key,"");
    }

    /**
     * The default is encrypted first, so an absent key or a null sharedP still round-trips through
     * pref_decrypt and returns the plain default.
     */
    public static String getPref(String key, String value) {
        String eValue;
        eValue = pref_encrypt(value);
        if (sharedP != null) {
            eValue = sharedP.getString(key, eValue);
        }
        return pref_decrypt(eValue);
    }

    static public String getAppVersion(Context iCurrentContext) {
        // An empty cached name counts as not cached and is looked up again.
        if ((sAppVersion == null) || (sAppVersion.length() == 0)) {
            try {
                sAppVersion = iCurrentContext.getPackageManager().getPackageInfo(iCurrentContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                sAppVersion = "unknown version";
            }
        }
        return sAppVersion;
    }

    static public Integer getAppVersionCode(Context iCurrentContext) {
        // Only a positive code is cached; the -1 failure marker is <= 0, so a failed lookup is
        // retried on the next call.
        if (iAppVersion <= 0) {
            PackageInfo pInfo;
            try {
                pInfo = iCurrentContext.getPackageManager().getPackageInfo(iCurrentContext.getPackageName(), 0);
                // The long version code is cast to int, so values above the int range are
                // truncated.
                iAppVersion = (int) PackageInfoCompat.getLongVersionCode(pInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                iAppVersion = -1;
            }
        }
        return iAppVersion;
    }

    public static void setPrefD(String key, double value) {
        setPref(key, String.format(Locale.UK, "%f", value));
    }

    public static void setPrefI(String key, int value) {
        setPref(key, String.format(Locale.UK, "%d", value));
    }

    public static void setPrefL(String key, Long value) {
        setPref(key, value.toString());
    }

    public static void unsetPref(String key) {
        try {
            // The shared editor is created lazily. After any failure it is dropped, so the next
            // write gets a fresh one from sharedP.
            if (editor == null) editor = sharedP.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            editor = null;
        }
    }

    public static void setPref(String key, String value) {
        try {
            if (editor == null) editor = sharedP.edit();
            // commit() writes synchronously on each call, even inside a start/end session.
            editor.putString(key, pref_encrypt(value));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            editor = null;
        }
    }

    /* Encrypted Saved Preferences */
    private final static String ANONSTRING = "Notused PC_GLOBAL";
    private final static String ALGO = "AES/ECB/PKCS7Padding";

    private static Key secretKey;
    private static javax.crypto.Cipher c;

    // Builds the preferences key from the first 16 bytes of ANONSTRING
    private static void initSharedPrefsCipher() {
        // c is only assigned in pref_encrypt and pref_decrypt, so the key is rebuilt on each call
        // until one of them has run.
        if (c==null) {
            try {
                byte[] key = ANONSTRING.getBytes();
                // Sixteen bytes give an AES-128 key; a source string shorter than 16 bytes throws,
                // and the app exits with an error.
                byte[] newKey = new byte[16];
                for (int i = 0; i < 16; i++) {
                    newKey[i] = key[i];
                }

                secretKey = new SecretKeySpec(newKey, "AES");
            } catch (Exception e) {
                cUtils.exitWithError("Init error", "cannot initialise encryption library", null);
            }
        }
    }

    //Used for pref settings
    private static synchronized String pref_encrypt(String data) {
        try {
            initSharedPrefsCipher();
            c = javax.crypto.Cipher.getInstance(ALGO);
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
            byte[] dataBytes = data.getBytes("UTF-8");
            byte[] encrypted = c.doFinal(dataBytes);
            return cUtils.Base64EncodeBytes(encrypted);
        } catch (Exception e) {
            cUtils.exitWithError("Init error", "cannot initialise encryption library", null);
            return null;
        }
    }

    //Used for pref settings
    private static synchronized String pref_decrypt(String data) {
        try {
            initSharedPrefsCipher();
            c = javax.crypto.Cipher.getInstance(ALGO);
            c.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
            // The input must be Base64 from pref_encrypt. Any other value fails in doFinal, and
            // the app exits with an error.
            byte[] dataBytes = cUtils.Base64Decode(data);
            byte[] decrypted = c.doFinal(dataBytes);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            cUtils.exitWithError("Init error", "cannot initialise encryption library", null);
            return null;
        }
    }

    public static void startSetPrefSess() {
        // Only makes sure the shared editor exists; setPref still commits on each call.
        if (editor==null) editor = sharedP.edit();
    }

    public static void endSetPrefSess() {
        try {
            // If no session was started, editor may be null. The resulting exception is caught and
            // editor is reset.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            editor = null;
        }
    }

    public static void InitDatabase(Context iCurrentContext) {
        // An AssertionError is thrown rather than letting cDatabase receive a null context.
        if (iCurrentContext == null)
            throw new AssertionError(
                    "Set context before calling open");

        // The database is created and opened only once per process; later calls reuse cdb.
        if (cdb == null) {
            Log.d(TAG, "Creating Database");
            cdb = new cDatabase(iCurrentContext);
            cdb.openDataBase();
        }
    }

    public static void setCurrentContext(Context ctx) {
        current_context = ctx;
    }

    public static Context getCurrentContext() {
        return current_context;
    }

    public static String getInstallationUUID() {
        return getInstallationUUID(getCurrentContext());
    }
    public static String getInstallationUUID(Context iCurrentContext) {
        // The setting key comes from a string resource. An absent value yields the empty string
        // after the decrypt round-trip.
        return cGlobal.getPref(iCurrentContext.getString(R.string.SETTING_UUID),"");
    }

    public static void setInstallationUUID(String uuid) {
        // Requires setCurrentContext or Init to have run, otherwise current_context is null.
        cGlobal.setPref(current_context.getString(R.string.SETTING_UUID), uuid);
    }


}
