/*
 * Keeps the local database and photos in step with the server in passes that run on worker
 * threads. Both the background loop and the manual syncSend, syncLatest and syncForce calls claim
 * mbActive with compareAndSet, and runPass releases it in finally, so a second request while a
 * pass runs is dropped. A pass uploads rpt* rows and photos, then fetches approvals, tbl* rows and
 * missing photos, depending on the mode bits. Progress is kept in cGlobal preferences per table or
 * file: SYNCSENT (last key sent), SYNCTS (start of the last download), DBSYNC (time of the last
 * success) and SYNCIMG (photo already on the server).
 */
package org.dorlaria.up2u;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background sync with the server: rpt* rows and new photos go up, tbl* rows, approvals and
 * photos come down. One pass runs at a time on a worker thread; status lines go to a queue
 * that SyncStatusActivity drains.
 */
public class cSyncService {
    private static final String TAG = "PC_SYNC";
    private static final long SYNC_INTERVAL_MS = 5 * 60 * 1000L;  // background repeat
    private static final long OFFLINE_WAIT_MS = 30 * 1000L;       // recheck when offline
    private static final int BATCH_ROWS = 100;                    // rows per upload post
    private static final int LOCAL_VERSION = 0;                   // version of a camera photo of a known person
    /**
     * Bit flags that can be combined: the background loop uses SYNC_SEND|SYNC_LATEST, which is 3.
     * SYNC_FORCE downloads every row instead of only changed ones.
     */
    private static final int SYNC_SEND = 1, SYNC_LATEST = 2, SYNC_FORCE = 4;
    // person_<pid>_<ver>.jpg or new_<index>.jpg
    private static final Pattern IMG_NAME = Pattern.compile("(?:person_(-?\\d+)|new)_(\\d+)\\.jpg");

    /**
     * The one-pass lock: whoever changes it from false to true owns the pass, and runPass sets it
     * back to false.
     */
    private static final AtomicBoolean mbActive = new AtomicBoolean(false);
    /**
     * Kept to at most 100 lines by postStatus.
     */
    private static final ConcurrentLinkedQueue<String> mqStatus = new ConcurrentLinkedQueue<>();
    /**
     * Set once under the class lock and never cleared, so later calls to startSync do nothing.
     */
    private static Thread mtBackground = null;

    // background sync, started once per process: send + approvals + latest while online
    public static synchronized void startSync(final Context ctx) {
        if (mtBackground != null) return;
        // Waits 30 s between checks while offline and 5 min while online. If a manual pass holds
        // the lock, this round is skipped rather than queued.
        mtBackground = new Thread("PC_SYNC_BG") {
            @Override public void run() {
                while (true) {
                    long lWait = OFFLINE_WAIT_MS;
                    try {
                        if (cUtils.isInternetConnected()) {
                            lWait = SYNC_INTERVAL_MS;
                            // The current context is preferred over the one given when the loop
                            // started.
                            if (mbActive.compareAndSet(false, true)) runPass(getCtx(ctx), SYNC_SEND | SYNC_LATEST);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "startSync: ", e);
                    }
                    // An interrupt ends the loop for good.
                    try { Thread.sleep(lWait); } catch (InterruptedException e) { return; }
                }
            }
        };
        // A daemon thread does not keep the JVM alive at exit.
        mtBackground.setDaemon(true);
        mtBackground.start();
    }

    /**
     * Uploads only: rpt* rows and photos, with nothing downloaded.
     */
    public static void syncSend(Context ctx) { startPass(ctx, SYNC_SEND); }

    /**
     * Downloads only, fetching every tbl* row and not just rows changed since the last download.
     */
    public static void syncForce(Context ctx) { startPass(ctx, SYNC_FORCE); }

    public static void syncLatest(Context ctx) { startPass(ctx, SYNC_LATEST); }

    public static boolean isSyncActive() { return mbActive.get(); }

    /**
     * Drops old lines so a reader starts with only new status.
     */
    public static void startStatusQueue() { mqStatus.clear(); }

    // next status line, or null when the queue is empty
    public static String getStatusFromQueue() { return mqStatus.poll(); }

    /**
     * Maps an rpt* table to its timestamp column and returns null for any other table instead of
     * throwing.
     */
    public static String getReportTimestampFieldNoErr(String sTable) {
        switch (sTable) {
            case "rptCardReads": return "crTimeStamp";
            case "rptTransactions": return "trTimeStamp";
            case "rptValueTransactions": return "vtTimeStamp";
            case "rptCheckInOut": return "chTimeStamp";
            case "rptLocation": return "gpsTimeStamp";
            case "rptNewHousehold": return "nhTimestamp";
            default: return null;
        }
    }

    /**
     * The file a camera photo goes to: for a known person always the same (LOCAL_VERSION),
     * for a new household (pid < 0) the next free new-photo index.
     */
    public static String getNewLocalFileName(Integer pid, Context ctx) {
        // A known person's camera photo always goes to person_<pid>_0.jpg, overwriting the one
        // before.
        if (pid >= 0) return getLocalFileNameVer(pid, LOCAL_VERSION, ctx);
        // If new_0.jpg and new_1.jpg exist, the result is new_2.jpg. The names are probed in the
        // files dir of cGlobal's current context, not in ctx.
        int n = 0;
        while (new File(getNewImageNameFromIndex(n)).exists()) n++;
        return getNewImageNameFromIndex(n);
    }

    // version (or new-photo index) from a photo file name, -1 if it is not one
    public static Integer getImageVersion(String sPath) {
        // Group 2 is the trailing number in both forms: person_5_3.jpg gives 3 and new_2.jpg gives
        // 2. Any other name gives -1, as does a number too long for an Integer.
        Matcher m = IMG_NAME.matcher(new File(sPath).getName());
        try { return m.matches() ? Integer.valueOf(m.group(2)) : -1; } catch (NumberFormatException e) { return -1; }
    }

    /**
     * pid 10 with version 1 gives <filesDir>/person_10_1.jpg.
     */
    public static String getLocalFileNameVer(Integer pid, Integer ver, Context ctx) {
        return new File(ctx.getFilesDir(), "person_" + pid + "_" + ver + ".jpg").getAbsolutePath();
    }

    /**
     * listFiles gives null if the directory cannot be read. When several versions exist, which one
     * comes first depends on the listing order.
     */
    public static File firstLocalImageFile(Integer pid, Context ctx) {
        File[] aFiles = ctx.getFilesDir().listFiles();
        if (aFiles == null) return null;
        for (File f : aFiles) {
            // The trailing underscore in the prefix keeps pid 1 from matching person_10_1.jpg.
            if (f.getName().startsWith("person_" + pid + "_") && IMG_NAME.matcher(f.getName()).matches()) return f;
        }
        return null;
    }

    public static String getNewImageNameFromIndex(Integer n) {
        return new File(cGlobal.getCurrentContext().getFilesDir(), "new_" + n + ".jpg").getAbsolutePath();
    }

    // ------------------------ passes

    private static Context getCtx(Context ctx) {
        // Falls back to the given context when no current one is set.
        Context cCur = cGlobal.getCurrentContext();
        return cCur != null ? cCur : ctx;
    }

    /**
     * Each line is logged and queued with a local HH:MM stamp; once there are more than 100, the
     * oldest lines are dropped.
     */
    private static void postStatus(String sMsg) {
        Log.i(TAG, sMsg);
        mqStatus.add(cUtils.localHHMMTimestamp() + " " + sMsg);
        while (mqStatus.size() > 100) mqStatus.poll();
    }

    // starts one pass on a worker thread unless one is running
    private static void startPass(final Context ctx, final int iMode) {
        // A request made while a pass runs only adds a status line.
        if (!mbActive.compareAndSet(false, true)) {
            postStatus("Sync already active");
            return;
        }
        // Each manual pass gets its own thread, which exits when the pass ends.
        new Thread("PC_SYNC") {
            @Override public void run() { runPass(ctx, iMode); }
        }.start();
    }

    // mbActive is set by the caller and cleared here
    private static void runPass(Context ctx, int iMode) {
        // Uploads always run before downloads in the same pass.
        try {
            // Returning here still runs the finally block, so the lock is released.
            if (!cUtils.isInternetConnected()) {
                postStatus("Not online, no sync");
                return;
            }
            postStatus("Sync started");
            if ((iMode & SYNC_SEND) != 0) {
                uploadReports();
                uploadImages(ctx);
            }
            // SYNC_FORCE alone also runs all three download steps, with downloadTables fetching
            // every row.
            if ((iMode & (SYNC_LATEST | SYNC_FORCE)) != 0) {
                getApprovals();
                downloadTables((iMode & SYNC_FORCE) != 0);
                downloadImages(ctx);
            }
            postStatus("Sync finished");
        } catch (Exception e) {
            Log.e(TAG, "runPass: ", e);
            postStatus("Sync error " + e.getMessage());
        } finally {
            // Without this, one failed pass would block every later pass until the process
            // restarts.
            mbActive.set(false);
        }
    }

    /**
     * Every request goes to this one URL and is told apart by its R parameter.
     */
    private static String getBaseURL() { return cGlobal.getPref("APIURL"); }

    // column names of a table, or only its primary key column(s)
    private static ArrayList<String> tableInfo(String sTable, boolean bKeyOnly) {
        ArrayList<String> lCols = new ArrayList<>();
        Cursor c = cDatabase.db.rawQuery("PRAGMA table_info(`" + sTable + "`)", null);
        while (c.moveToNext()) {
            if (!bKeyOnly || c.getInt(c.getColumnIndexOrThrow("pk")) > 0) lCols.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return lCols;
    }

    // tbl* tables: all rows, or those changed since the last download began
    private static void downloadTables(boolean bAll) {
        // Iterates over a copy of the table list.
        for (String sTable : new ArrayList<>(cGlobal.cdb.listTables())) {
            if (!sTable.startsWith("tbl")) continue;
            try {
                // Taken before the request, so rows changed on the server during this download are
                // fetched again next time.
                String sStart = cUtils.getISOTimeStampUTC();
                // An empty value omits the S parameter, and the server is asked for the whole
                // table.
                String sSince = bAll ? "" : cGlobal.getPref("SYNCTS" + sTable, "");
                String sURL = getBaseURL() + "?R=download&T=" + sTable
                        + (sSince.length() > 0 ? "&S=" + URLEncoder.encode(sSince, "UTF-8") : "");
                String sResp = serverAPIHandler.getURL(sURL);
                // A failed request leaves SYNCTS unchanged, so the same rows are asked for on the
                // next pass.
                if (sResp == null) { postStatus(sTable + ": download failed"); continue; }
                JSONArray ja = new JSONArray(sResp);
                // Only columns that exist locally are copied; JSON keys the table lacks are
                // ignored.
                ArrayList<String> lCols = tableInfo(sTable, false);
                // One transaction per table, so a bad row rolls back every row received for that
                // table.
                cDatabase.db.beginTransaction();
                try {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        for (String sCol : lCols) {
                            // replace deletes the row with the same key and inserts a new one, so
                            // a column absent from the JSON gets its default value, not its old
                            // one.
                            if (!jo.has(sCol)) continue;
                            if (jo.isNull(sCol)) cv.putNull(sCol);
                            else cv.put(sCol, jo.get(sCol).toString());
                        }
                        // A JSON object with no known column inserts nothing.
                        if (cv.size() > 0) cDatabase.db.replace(sTable, null, cv);
                    }
                    cDatabase.db.setTransactionSuccessful();
                } finally {
                    cDatabase.db.endTransaction();
                }
                // Both marks move only after the commit succeeds.
                cGlobal.setPrefL("DBSYNC" + sTable, System.currentTimeMillis());
                cGlobal.setPref("SYNCTS" + sTable, sStart);
                postStatus(sTable + ": " + ja.length() + " rows received");
            } catch (Exception e) {
                Log.e(TAG, "downloadTables: " + sTable, e);
                postStatus(sTable + ": download error " + e.getMessage());
            }
        }
    }

    // rpt* tables: rows with a local id above the last one sent, in batches
    private static void uploadReports() {
        // Each rpt* table is handled on its own; an error in one does not stop the others.
        for (String sTable : new ArrayList<>(cGlobal.cdb.listTables())) {
            if (!sTable.startsWith("rpt")) continue;
            try {
                // Rows are ordered and tracked by the first primary key column.
                String sKey = tableInfo(sTable, true).get(0);
                // With no SYNCSENT stored, every row with a key above 0 is sent.
                Long lSent = cGlobal.getPrefL("SYNCSENT" + sTable, 0L);
                int nSent = 0;
                // nSent becomes -1 on a failed post, which ends the loop for this table.
                while (nSent >= 0) {
                    JSONArray ja = new JSONArray();
                    Long lMax = lSent;
                    // With SYNCSENT at 250 and rows 251 to 430, the first post sends 251 to 350,
                    // the second sends 351 to 430, and a third query finds nothing and ends the
                    // loop.
                    Cursor c = cDatabase.db.rawQuery("SELECT * FROM `" + sTable + "` WHERE `" + sKey + "` > ? ORDER BY `"
                            + sKey + "` LIMIT " + BATCH_ROWS, new String[]{lSent.toString()});
                    while (c.moveToNext()) {
                        JSONObject jo = new JSONObject();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            int iType = c.getType(i);
                            // Integers and floats keep their JSON number type, NULL becomes JSON
                            // null, and any other type is sent as a string.
                            jo.put(c.getColumnName(i), iType == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL
                                    : iType == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                                    : iType == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i) : c.getString(i));
                        }
                        ja.put(jo);
                        // The last row of the batch has the highest key, because the query sorts
                        // by key.
                        lMax = c.getLong(c.getColumnIndexOrThrow(sKey));
                    }
                    c.close();
                    if (ja.length() == 0) break;
                    HashMap<String, String> hmData = new HashMap<>();
                    hmData.put("R", "upload");
                    hmData.put("T", sTable);
                    hmData.put("DATA", ja.toString());
                    String sResp = serverAPIHandler.postURL(getBaseURL(), null, null, hmData);
                    // SYNCSENT is saved after every accepted batch, so after a failure only the
                    // unsent batches go again.
                    if (sResp != null && sResp.startsWith("OK")) {
                        lSent = lMax;
                        cGlobal.setPrefL("SYNCSENT" + sTable, lSent);
                        nSent += ja.length();
                    } else {
                        postStatus(sTable + ": upload failed " + sResp);
                        // A failed table gets no DBSYNC update and no "rows sent" line.
                        nSent = -1;
                    }
                }
                if (nSent >= 0) {
                    cGlobal.setPrefL("DBSYNC" + sTable, System.currentTimeMillis());
                    postStatus(sTable + ": " + nSent + " rows sent");
                }
            } catch (Exception e) {
                Log.e(TAG, "uploadReports: " + sTable, e);
                postStatus(sTable + ": upload error " + e.getMessage());
            }
        }
    }

    // lines "<nhUUID>,<bApproved>" update the pending requests (the list shows bApproved 0/NULL)
    private static void getApprovals() {
        // Each line is split on commas; a line with fewer than two fields is skipped. n counts the
        // lines applied, whether or not a matching row exists.
        String sResp = serverAPIHandler.getHouseholdReportStatus();
        int n = 0;
        if (sResp != null) {
            for (String sLine : sResp.split("\n")) {
                String[] as = sLine.trim().split(",");
                if (as.length < 2) continue;
                cDatabase.db.execSQL("UPDATE rptNewHousehold SET bApproved=? WHERE nhUUID=?",
                        new Object[]{cUtils.atoi(as[1].trim()), as[0].trim()});
                n++;
            }
        }
        postStatus("Household approvals: " + n + " received");
    }

    // main photos of tblPerson that are missing locally
    private static void downloadImages(Context ctx) {
        int n = 0, nFail = 0;
        // Each result row comes back as its columns joined by tabs. Persons with a negative
        // pMainPhoto have no photo to fetch.
        for (String sRow : cGlobal.cdb.getStringArray("SELECT pID, pMainPhoto FROM tblPerson WHERE pMainPhoto >= 0")) {
            String[] as = sRow.split("\t");
            // A file that is already present skips the request, so each version is downloaded
            // once.
            File f = new File(getLocalFileNameVer(cUtils.atoi(as[0]), cUtils.atoi(as[1]), ctx));
            if (f.exists()) continue;
            try {
                String sResp = serverAPIHandler.getURL(getBaseURL() + "?R=image&P=" + as[0] + "&V=" + as[1]);
                if (sResp == null) { nFail++; continue; }
                // The server sends the image as Base64 text.
                byte[] abImg = Base64.decode(sResp, Base64.DEFAULT);
                FileOutputStream fOut = new FileOutputStream(f);
                fOut.write(abImg);
                fOut.close();
                cGlobal.setPref("SYNCIMG" + f.getName(), "1");  // came from the server, never send it
                n++;
            } catch (Exception e) {
                Log.e(TAG, "downloadImages: ", e);
                nFail++;
            }
        }
        postStatus("Photos: " + n + " received" + (nFail > 0 ? ", " + nFail + " failed" : ""));
    }

    // photo files not sent yet: new_<n> as P=-1 V=n, person_<pid>_<v> as P=pid V=v
    private static void uploadImages(Context ctx) {
        int n = 0;
        File[] aFiles = ctx.getFilesDir().listFiles();
        if (aFiles == null) return;
        for (File f : aFiles) {
            Matcher m = IMG_NAME.matcher(f.getName());
            // Skips files that are not photos and photos marked as already on the server, whether
            // they were sent from here or came from the server.
            if (!m.matches() || cGlobal.getPref("SYNCIMG" + f.getName()).equals("1")) continue;
            try {
                // The whole file is read into memory before it is encoded.
                byte[] abImg = new byte[(int) f.length()];
                DataInputStream dis = new DataInputStream(new FileInputStream(f));
                dis.readFully(abImg);
                dis.close();
                HashMap<String, String> hmData = new HashMap<>();
                hmData.put("R", "image");
                // new_3.jpg goes up as P=-1, V=3; person_12_0.jpg goes up as P=12, V=0.
                hmData.put("P", m.group(1) == null ? "-1" : m.group(1));
                hmData.put("V", m.group(2));
                hmData.put("IMG", Base64.encodeToString(abImg, Base64.NO_WRAP));
                String sResp = serverAPIHandler.postURL(getBaseURL(), null, null, hmData);
                // Only a reply starting with OK marks the file as sent, so a failed photo is tried
                // again on the next pass.
                if (sResp != null && sResp.startsWith("OK")) {
                    cGlobal.setPref("SYNCIMG" + f.getName(), "1");
                    n++;
                } else {
                    postStatus("Photo " + f.getName() + ": upload failed");
                }
            } catch (Exception e) {
                Log.e(TAG, "uploadImages: ", e);
            }
        }
        postStatus("Photos: " + n + " sent");
    }
}
