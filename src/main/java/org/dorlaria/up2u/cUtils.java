/*
 * Static helpers for the app: modal dialogs, network checks, two-byte number packing, loading
 * person photos from synced files, Base64 wrappers, UTC and local date strings, age from birth
 * date, and saving decoded card contents. Both card-saving methods follow the same path. They
 * clear the provider's item and card tables, decode the pages through CardMapper, insert the card
 * summary and items, then log a row in rptCardReads through cGlobal.cdb. Results and failure text
 * are left in public static fields, so a caller reads them after the call returns.
 */
package org.dorlaria.up2u;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class cUtils {

    private static String TAG="PC_UTILS";
    
    /**
     * Builds a dialog that cannot be dismissed by back or outside taps. Its OK button kills this
     * process and then calls System.exit(1). show() returns at once, so the caller keeps running
     * until the user taps OK.
     */
    static void exitWithError(String message, String title, Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder .setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same non-cancelable dialog, but OK only cancels it. Because setCancelable(false) blocks back
     * and outside taps, OK is the only way to close it.
     */
    static void popUp(String message, String title, Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder .setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Uses whatever context cGlobal currently holds, so it must be set before this is called.
     */
    public static boolean isWifiConnected() {
        return isWifiConnectedBase(cGlobal.getCurrentContext());
    }

    /**
     * Scans every network, not just the active one, and reports true if any is Wi-Fi and
     * connected. Any exception is logged and the result found so far is returned, which is false
     * unless a Wi-Fi match came before the failure.
     */
    public static boolean isWifiConnectedBase(Context context) {
        boolean wifiConnected = false;
        ConnectivityManager connMan
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Network[] networks = connMan.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                NetworkInfo ni = connMan.getNetworkInfo(networks[i]);
                if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected())
                    wifiConnected = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isWifiConnected: fail " + e.getMessage());
        }
        return (wifiConnected);
    }

    public static boolean isInternetConnected() {
        return isInternetConnectedBase(cGlobal.getCurrentContext());
    }

    /**
     * Looks only at the active network, of any transport type; no active network gives false, as
     * does any exception.
     */
    public static boolean isInternetConnectedBase(Context context) {
        boolean active = false;
        ConnectivityManager connMan
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = connMan.getActiveNetworkInfo();
            active = activeNetwork != null &&
                     activeNetwork.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "isWifiConnected: fail " + e.getMessage());
        }
        return active;
    }

    /**
     * Set by saveCardAndCheck to the reason a read was refused; success does not reset it, so it
     * holds the last failure text.
     */
    public static String readReturn = "";
    /**
     * trans, value, vouch and pin are filled only by saveCardReadToDatabase after a successful
     * decode; saveCardAndCheck uses locals of the same names and leaves these untouched.
     */
    public static int trans;
    public static int value;
    public static int vouch;
    public static int pin;

    /**
     * Combines two bytes as an unsigned big-endian 16-bit number in the range 0..65535. Each byte
     * is masked to 0..255, written as 8 binary digits, and the two strings are concatenated and
     * parsed in base 2. Example: 0x01 and 0x2C give 00000001 00101100, which is 300.
     */
    public static int getValueFromBytes(byte firstByte, byte lastByte) {
        int first = firstByte;
        int last = lastByte;
        first = first&0xFF;
        last = last&0xFF;
        Log.d(TAG,"1Byte: " + first + "\t2Byte: " + last);

        // toBinaryString drops leading zeros, so padding to 8 digits is needed; without it 5 would
        // be "101" and the low byte would shift the high one.
        String firstBin = String.format("%8s", Integer.toBinaryString(first)).replace(" ", "0");
        String lastBin = String.format("%8s", Integer.toBinaryString(last)).replace(" ", "0");
        String finalBin = firstBin + lastBin;
        Log.d(TAG,"1Binary: " + firstBin + "\t2Binary: " + lastBin + "\tFinalBinary: " + finalBin);

        int value = Integer.parseInt(finalBin, 2);
        Log.d(TAG,"Returning int value: " + value);

        return value;
    }

    /**
     * Inverse of getValueFromBytes: the value is written as 16 binary digits, the first 8 give
     * bytes[0] and the last 8 give bytes[1]. Example: 300 gives 0x01 and 0x2C. Only 0..65535
     * round-trips, since larger or negative values give strings longer than 16 digits.
     */
    public static byte[] getBytesFromValue(int value) {
        byte[] bytes = new byte[2];
        String InitialBinary = String.format("%16s", Integer.toBinaryString(value)).replace(" ", "0");
        String firstBin = InitialBinary.substring(0,8);
        String lastBin = InitialBinary.substring(8,16);
        Log.d(TAG,"1Binary: " + firstBin + "\t2Binary: " + lastBin + "\tInitialBinary: " + InitialBinary);
        // parseInt yields 0..255; casting to byte turns 128..255 negative, which is why the log
        // below masks them back.
        bytes[0] = (byte) Integer.parseInt(firstBin, 2);
        bytes[1] = (byte) Integer.parseInt(lastBin, 2);
        Log.d(TAG,"1Byte: " + (bytes[0]&0xFF) + "\t2Byte: " + (bytes[1]&0xFF));
        return bytes;
    }


    /**
     * File path comes from cSyncService by index. Returns null when the file is absent, decoding
     * fails or anything throws.
     */
    public static Bitmap getNewPhoto(Integer id, Context context) {
        Bitmap bitmap = null;
        try {
            String path=cSyncService.getNewImageNameFromIndex(id);
            File f = new File(path);
            if (f.exists()) {
                Log.d(TAG, "Getting image from: " + f.getAbsolutePath());
                bitmap=  BitmapFactory.decodeFile(f.getAbsolutePath());

            }
        }catch (Exception e) {
            Log.d(TAG,"Error loading "+e.toString());
            e.printStackTrace();

        }
        return bitmap;
    }

    /**
     * Returns 0 for null or unparsable input after logging, so a failure cannot be told apart from
     * a real "0".
     */
    public static Integer atoi(String s) {
        Integer i=0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e){
            Log.e(TAG, "atoi: ",e);
        }
        return i;
    }

    public static Bitmap getBeneMainPhoto(String ID, Context context){
        // A null ID becomes -1. A non-numeric ID throws NumberFormatException here, outside the
        // try of the overload.
        return getBeneMainPhoto(ID != null ? Integer.parseInt(ID) : -1, context);
    }

    /**
     * Tries the person's main photo first, then any local image for the person, and returns null
     * when neither exists. Any exception, including a null ID, is caught and also yields null.
     */
    public static Bitmap getBeneMainPhoto(Integer ID, Context context) {
        Bitmap bitmap = null;
        try {
            // A pMainPhoto of -1 means no main photo is set, and -1 is also passed as the fallback
            // value.
            Integer mainImage=cGlobal.cdb.getScalarInt("SELECT pMainPhoto FROM tblPerson WHERE pID="+ID.toString(),-1);

            File f = null;

            if (mainImage != -1) {
                Log.d(TAG,"Getting image index  " + mainImage.toString());
                // Local file name is built from the person ID and the photo index.
                f = new File(cSyncService.getLocalFileNameVer(ID,mainImage,context));
                if(!f.exists()) {
                    Log.d(TAG,"image file not found ");
                    f=null;
                }
            } else {
                Log.d(TAG,"no main image index set for person "+ID.toString());
            }
            if(f==null) { //backup get a file in the list that exists
                Log.d(TAG, "find any image for " + ID.toString());
                f = cSyncService.firstLocalImageFile(ID,context);
            }
            if(f==null) {
                Log.d(TAG,"No image found for "+ID.toString());
                return null;
            }
            Log.d(TAG, "Getting image from: " + f.getAbsolutePath());
            bitmap=  BitmapFactory.decodeFile(f.getAbsolutePath());

        }
        catch (Exception e) {
            Log.d(TAG,"Error loading "+e.toString());
            e.printStackTrace();

        }
        return bitmap;

    }

    /**
     * Base64.DEFAULT wraps output lines at 76 characters and ends with a newline. Output is ASCII,
     * so decoding it with the default charset is unaffected.
     */
    public static String Base64EncodeBytes(byte[] chars){

        byte[] data = Base64.encode(chars,Base64.DEFAULT);
        return new String(data);
    }

    public static String Base64Encode(String s){
        return(Base64EncodeBytes(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] Base64DecodeBytes(byte[] data){

        return Base64.decode(data,Base64.DEFAULT);

    }

    /**
     * Android's decoder throws IllegalArgumentException on malformed input, and this wrapper does
     * not catch it.
     */
    public static byte[] Base64Decode(String s){

        return Base64.decode(s.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);
    }


    /**
     * The quoted variants only wrap the formatted text in double quotes.
     */
    public static String getQuotedISOTimeStampUTC()  {
        return "\""+getISOTimeStampUTC()+"\"";
    }
    public static String getQuotedISOTimeStampUTC(Date d)  {
        return "\""+getISOTimeStampUTC(d)+"\"";
    }
    public static String getISOTimeStampUTC(long t) {
        return getISOTimeStampUTC(new Date(t));
    }
    public static String getISOTimeStampUTC() {
        return getISOTimeStampUTC(new Date());
    }

    /**
     * Formats as yyyy-MM-dd HH:mm:ss in UTC, with a space rather than the ISO 'T'. A new
     * SimpleDateFormat is made per call because instances are not thread-safe, and Locale.ENGLISH
     * keeps ASCII digits whatever the device locale.
     */
    public static String getISOTimeStampUTC(Date date) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    public static String getQuotedISODateUTC()  {
        return "\""+getISODateUTC()+"\"";
    }
    public static String getQuotedISODateUTC(Date d)  {
        return "\""+getISODateUTC(d)+"\"";
    }
    public static String getTodayUTC() {
        return getISODateUTC();
    }
    public static String getQuotedTodayUTC() {return "\""+getISODateUTC()+"\"";}
    public static String getISODateUTC() {
        return getISODateUTC(new Date());
    }
    /**
     * Date only, in UTC, so close to midnight it can differ from the local calendar date.
     */
    public static String getISODateUTC(Date date) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);

    }
    /**
     * No time zone is set, so the device's default zone is used.
     */
    public static String localTimestamp() {
        Date date = new Date();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(date);

    }

    /**
     * Formats hours, minutes and seconds in the device zone.
     */
    public static String localHHMMTimestamp() {
        Date date = new Date();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        return sdf.format(date);

    }

    /**
     * Counts whole years, subtracting one if this year's birthday, compared by month and then day,
     * has not yet come. Example: today April 10, born 30 years ago on April 12; months are equal,
     * 12 > 10, so the result is 29. A birth date after now throws IllegalArgumentException.
     */
    public static Integer ageFromDOB(Date dob) {
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTime(dob);
        if (birthDate.after(today)) {
            throw new IllegalArgumentException("Can't be born in the future");
        }

        int year1 = today.get(Calendar.YEAR);

        int year2 = birthDate.get(Calendar.YEAR);
        int age = year1 - year2;

        int month1 = today.get(Calendar.MONTH);
        int month2 = birthDate.get(Calendar.MONTH);

        if (month2 > month1) {
            age--;
        } else if (month1 == month2) {
            int day1 = today.get(Calendar.DAY_OF_MONTH);
            int day2 = birthDate.get(Calendar.DAY_OF_MONTH);
            if (day2 > day1) {
                age--;
            }
        }

        return age;
    }

    /**
     * Cleared at the start of each save; after a failed decode it holds CardMapper's decrypt
     * error.
     */
    public static String lastSaveCardReadError="";
    /**
     * The first 4 bytes of id are read big-endian as the card number, so id needs at least 4
     * bytes. Both provider tables are emptied before decoding, so a failed decode leaves them
     * empty.
     */
    public static boolean saveCardReadToDatabase(Context context, byte[][] encryptedpages, byte[] id) {
        int cardIDint = ByteBuffer.wrap(id).getInt();
        lastSaveCardReadError="";
        // Clear the ItemEntry table
        context.getContentResolver().delete(ProviderContract.ITEM_TABLE_URI, null, null);
        // Clear the CardEntry table
        context.getContentResolver().delete(ProviderContract.CARD_TABLE_URI, null, null);
        // Get an instance of CardMapper and call sortDataFromCard to store all the items
        CardMapper cardMapper = new CardMapper(encryptedpages, cardIDint);
        if(cardMapper.sortDataFromCard()) { // SHOULD RETURN FALSE IF USING THE WRONG KEY
            byte[][] bytes = cardMapper.getBytes();
            // A byte widens with its sign, so the mask keeps counters stored above 127 positive.
            trans = bytes[0][0] & 0xFF;
            vouch = bytes[0][1] & 0xFF;
            // Value and PIN come from CardMapper here, whereas saveCardAndCheck decodes them
            // itself from page 11.
            value = cardMapper.getValue();
            pin=cardMapper.getPin();

            // *** Save card info ***
            ContentValues cv = new ContentValues();
            cv.put("cardId", cardIDint);
            cv.put("transactionNum", trans);
            cv.put("voucherTopUpNum", vouch);
            cv.put("value", value);
            cv.put("pin", pin);
            context.getContentResolver().insert(ProviderContract.CARD_TABLE_URI, cv);

            // *** Save card stored items ***
            List<ItemEntry<String,Integer>> items = cardMapper.getItems();
            // One ContentValues is reused; each put overwrites the same keys, so every insert
            // carries only the current item.
            ContentValues itemCV = new ContentValues();
            for (int i = 0; i < items.size(); i++) {
                Log.d("Saving", "item: " + items.get(i).getName() + " amount: " + items.get(i).getAmount());
                itemCV.put("itemName", items.get(i).getName());
                itemCV.put("itemAmount", items.get(i).getAmount());
                context.getContentResolver().insert(ProviderContract.ITEM_TABLE_URI, itemCV);
            }
            // Builds one line per item as name, tab, amount. This text is stored as crContents
            // with single quotes doubled so it stays one SQL string literal.
            StringBuilder bigSB= new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                bigSB.append(items.get(i).getName()).append("\t").append(items.get(i).getAmount()).append("\n");
            }

            // The trader ID is found through the logged-in person ID kept in preferences.
            String SQL = "SELECT tID FROM tblTrader WHERE tPID = " + cGlobal.getPref("loginPID");
            HashMap<String, String> traderRecord = cGlobal.cdb.getRecord(SQL);
            // Unlike saveCardAndCheck, this row also records the voucher top-up count in
            // crVoucher.
            SQL = "INSERT INTO rptCardReads (crCardNo, crTimeStamp, crContents, crTID, crMachineID, crVoucher ) VALUES ('" +
                    String.format("%d", cardIDint) +
                    "', DATETIME('now', 'localtime'), '" +
                    bigSB.toString().replace("'", "''") +
                    "', '" +
                    traderRecord.get("tID") +
                    "', '" +
                    cGlobal.getInstallationUUID() +
                    "'," +
                    String.format("%d", vouch) +
                    ");";
            cGlobal.cdb.execute(SQL);
            return true;
        }else{
            lastSaveCardReadError="Failed to decrypt card data: "+CardMapper.lastDecryptError;
            return false;
        }
    }

    /**
     * Same decode and save path, but the card must exist in tblCard with cActive "1". Otherwise
     * readReturn gets "Card not recognised", "Card not active" or "Decryption Unsuccessful" and
     * false is returned. The card summary is inserted before the tblCard check, so a refused card
     * still leaves a card row but no items.
     */
    public static boolean saveCardAndCheck(Context context, byte[][] encryptedpages, byte[] id) {
        /*
            Parse the items and save contents in the ItemsEntry table and the card data in the CardEntry table
        */

        // Get 4 *byte* id and cast to int for the database card ID
        Integer cardIDint = ByteBuffer.wrap(id).getInt();

        // Clear the ItemEntry table
        context.getContentResolver().delete(ProviderContract.ITEM_TABLE_URI, null, null);
        // Clear the CardEntry table
        context.getContentResolver().delete(ProviderContract.CARD_TABLE_URI, null, null);
        // Get an instance of CardMapper and call sortDataFromCard to store all the items
        CardMapper cardMapper = new CardMapper(encryptedpages, ByteBuffer.wrap(id).getInt());
        if(cardMapper.sortDataFromCard()) { // SHOULD RETURN FALSE IF USING THE WRONG KEY
            byte[][] bytes = cardMapper.getBytes();
            int trans = bytes[0][0] & 0xFF;
            int vouch = bytes[0][1] & 0xFF;
            // Page 11 holds the PIN in bytes 0-1 and the balance in bytes 2-3, each an unsigned
            // big-endian 16-bit value.
            int pin = getValueFromBytes(bytes[11][0], bytes[11][1]);
            int balance = getValueFromBytes(bytes[11][2], bytes[11][3]);


            // *** Save card info ***
            ContentValues cv = new ContentValues();
            cv.put("cardId", cardIDint);
            cv.put("transactionNum", trans);
            cv.put("voucherTopUpNum", vouch);
            cv.put("pin", pin);
            cv.put("value", balance);
            context.getContentResolver().insert(ProviderContract.CARD_TABLE_URI, cv);

            // *** Save card stored items ***
            List<ItemEntry<String,Integer>> items = cardMapper.getItems();


            // An empty record is taken to mean the card number is unknown.
            String SQL = "SELECT cActive, cIssue FROM tblCard WHERE cCardNo = " + cardIDint.toString() + ";";

            HashMap<String, String> cardRecord = cGlobal.cdb.getRecord(SQL);
            // Units are matched to items by position: item i takes the unit of row i from
            // tblGoods. There must be at least as many goods rows as items, or get(i) throws.
            ArrayList<String> sArray = getUnits();

            if (cardRecord.size()>0){
                if (cardRecord.get("cActive").equals("1")) {
                    ContentValues itemCV = new ContentValues();
                    for (int i = 0; i < items.size(); i++) {
                        Log.d("Saving", "item: " + items.get(i).getName() + " amount: " + items.get(i).getAmount());
                        itemCV.put("itemName", items.get(i).getName());
                        itemCV.put("itemAmount", items.get(i).getAmount());
                        if(!items.get(i).getName().equals("Value")) {
                            itemCV.put("itemUnit", sArray.get(i));
                        } else {
                            // the Value row has no unit: drop the one the previous item left
                            itemCV.remove("itemUnit");
                        }
                        context.getContentResolver().insert(ProviderContract.ITEM_TABLE_URI, itemCV);
                    }
                    StringBuilder bigSB= new StringBuilder();
                    for (int i = 0; i < items.size(); i++) {
                        bigSB.append(items.get(i).getName()).append("\t").append(items.get(i).getAmount()).append("\n");
                    }

                    SQL = "SELECT tID FROM tblTrader WHERE tPID = " + cGlobal.getPref("loginPID");
                    HashMap<String, String> traderRecord = cGlobal.cdb.getRecord(SQL);
                    // No crVoucher column is written in this variant.
                    SQL = "INSERT INTO rptCardReads (crCardNo, crTimeStamp, crContents, crTID, crMachineID) VALUES ('" +
                            ByteBuffer.wrap(id).getInt() +
                            "', DATETIME('now', 'localtime'), '" +
                            bigSB.toString().replace("'", "''") +
                            "', '" +
                            traderRecord.get("tID") +
                            "', '" +
                            cGlobal.getInstallationUUID() +
                            "');";
                    cGlobal.cdb.execute(SQL);


                } else {
                    readReturn = "Card not active";
                    return false;
                }
            } else {
                readReturn = "Card not recognised";
                return false;
            }

        } else {
            readReturn = "Decryption Unsuccessful";
            return false;
        }
        // *** Return ***
        return true;

    }

    /**
     * Unit of every tblGoods row, in the order the query returns them, copied into a new list.
     */
    public static ArrayList<String> getUnits(){
        String SQL;
        SQL = "SELECT gUnits FROM tblGoods";
        ArrayList<String> sArray = cGlobal.cdb.getStringArray(SQL);
        return new ArrayList<String>(sArray);
    }

    /**
     * The tblGoods unit of each good, by the good's name.
     */
    public static HashMap<String, String> getUnitsByName(){
        // Each row is split into name and unit at the tab. The -1 limit keeps an empty trailing
        // unit as "" so index 1 exists. When a name repeats, the later row's unit wins.
        HashMap<String, String> unitOf = new HashMap<>();
        for (String sRow : cGlobal.cdb.getStringArray("SELECT gName, gUnits FROM tblGoods")) {
            String[] sSplit = sRow.split("\t", -1);
            unitOf.put(sSplit[0], sSplit[1]);
        }
        return unitOf;
    }



}
