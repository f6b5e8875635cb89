/*
 * Shows the sync status screen and starts uploads and downloads through cSyncService. onCreate
 * builds a Timer that, 500 ms after start and then every 5000 ms, posts message 1 to the static
 * handler. The handler was created on the main thread, so handleMessage runs there and can touch
 * views. On each tick it sets the status indicator and buttons from connectivity and sync state,
 * rebuilds the per-table rows only when a cached value changed, and prepends queued status
 * messages to a size-capped history. Views, timer and handler are static, so they are shared
 * across instances.
 */
package org.dorlaria.up2u;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SyncStatusActivity extends AppCompatActivity {

    /**
     * These are static so the static nested handler can reach them without holding the activity;
     * they are set in onCreate and cleared by the owning instance in onDestroy.
     */
    private static TextView tvStatus = null, tvHist = null;
    private static TableLayout tbTableStatus;
    /**
     * A single timer is shared by all instances; onCreate cancels any earlier one before
     * scheduling a new one, so only one ticks at a time.
     */
    private static Timer mTimer;
    private static ImageButton bnUploadAll = null, bnDownloadAll=null, bnDownloadLatest=null;
    private static ImageView ivStatus;
    /**
     * Flipped on every tick while a sync is active, so the indicator alternates between two
     * colours at the 5 s tick rate.
     */
    private static Boolean mTog = false;
    private static final String TAG = "CGA_SYNCACT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_status);

        tvStatus = findViewById(R.id.tvStatus);
        tbTableStatus = findViewById(R.id.tbTableStatus);
        tvHist = findViewById(R.id.tvHist);
        ivStatus = findViewById(R.id.ivStatus);
        bnUploadAll = findViewById(R.id.bnUploadAll);
        bnDownloadLatest = findViewById(R.id.bnDownloadLatest);
        bnDownloadAll = findViewById(R.id.bnDownloadAll);

        // Created here on the main thread, so messages from the timer thread are handled on the
        // thread that owns the views; the constructor also calls cSyncService.startStatusQueue
        // before the first tick.
        mHandler = new viewUpdateHandler(this);

        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
        }
        mTimer = new Timer();
        // Fixed-rate scheduling: the first tick comes after 500 ms, then one every 5000 ms
        // measured from the planned start times.
        mTimer.scheduleAtFixedRate(new tickTask(), 500, 5000);
    }

    /**
     * Written in onCreate, read by tickTask on the timer thread, and set to null in onDestroy by
     * the instance that owns it.
     */
    public static Handler mHandler = null;
    
    @Override
    public void onDestroy() {
        // Only the instance that owns the shared handler stops the shared timer and clears the
        // shared fields; a newer instance may own them now. A tick already running is not waited
        // for, so the tick checks the handler for null.
        if (mHandler instanceof viewUpdateHandler && ((viewUpdateHandler) mHandler).mCtx == this) {
            if (mTimer != null) {
                mTimer.purge();
                mTimer.cancel();
            }
            ((viewUpdateHandler) mHandler).mCtx = null;  // a tick message still queued then does nothing
            mHandler = null;
            tvStatus = tvHist = null;
            tbTableStatus = null;
            bnUploadAll = bnDownloadAll = bnDownloadLatest = null;
            ivStatus = null;
        }
        super.onDestroy();
    }


    @SuppressLint("StaticFieldLeak")
    static class viewUpdateHandler extends Handler {
        private Context mCtx;
        /**
         * Values from the previous tick, kept by table index and compared on each tick to decide
         * whether the table views must be rebuilt.
         */
        private ArrayList<String> aLastSync = null, aLastUpdate;
        private ArrayList<Integer> aRowCount = null;

        public viewUpdateHandler(Context ctx) {
            mCtx = ctx;
            cSyncService.startStatusQueue();
        }

        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public void handleMessage(Message msg) {

            if (mCtx == null) return;

            try {
                Boolean DBDirty = false;
                Boolean isOnline = true;
                /**
                 * Check whether sync is active
                 */
                if (cUtils.isInternetConnected()) {
                    if (cSyncService.isSyncActive()) {
                        if (mTog) {
                            ivStatus.setBackgroundResource(R.color.lightgreen);
                        } else {
                            ivStatus.setBackgroundResource(R.color.scroll_back_color);
                        }
                        mTog = !mTog;
                        tvStatus.setText("Background sync active");
                    } else {
                        ivStatus.setBackgroundResource(R.color.transparent);
                        tvStatus.setText("Background sync not active");
                    }
                }  else {
                    ivStatus.setBackgroundResource(R.color.lightred);
                    tvStatus.setText("No sync possible.. internet not connected");
                    isOnline = false;
                }
                // The buttons depend only on connectivity; sendAll, rxAll and rxLatest check for
                // an active sync themselves.
                bnUploadAll.setEnabled(isOnline);
                bnDownloadLatest.setEnabled(isOnline);
                bnDownloadAll.setEnabled(isOnline);

                /**
                 * Update the table of tables with sync status
                 */
                ArrayList<String> aTables = cGlobal.cdb.listTables();
                // On the first tick, or when the number of tables changes, the caches start empty.
                // The per-index checks below then only append, so this flag alone forces the
                // rebuild.
                if (aRowCount == null || aRowCount.size() != aTables.size()) {
                    DBDirty = true;
                    aRowCount = new ArrayList<>();
                    aLastSync = new ArrayList<>();
                    aLastUpdate = new ArrayList<>();
                }

                String sLastSync;
                Long lNow = System.currentTimeMillis();
                for (Integer i = 0; i < aTables.size(); ++i) {
                    String sTable = aTables.get(i);
                    // The last sync time is read from the preference "DBSYNC" plus the table name;
                    // a value of 0 means the table was never synced.
                    Long lLastSyncDate = cGlobal.getPrefL("DBSYNC" + sTable, 0L);
                    if (lLastSyncDate == 0) sLastSync = "never ";
                    else {
                        // Worked example: 45,000 ms ago gives 45 s, shown as "45s ago". 600 s
                        // gives "10 minutes ago". 6000 s is 100 minutes, which is not under 90, so
                        // it shows as "1 hours ago". From 48 hours on, the UTC timestamp is shown.
                        Long lSeconds = (lNow - lLastSyncDate) / 1000;
                        if (lSeconds < 30) sLastSync = "moments ago";
                        else if (lSeconds < 80) sLastSync = lSeconds.toString() + "s ago";
                        else {
                            Long lMinutes = lSeconds / 60;
                            if (lMinutes < 90) sLastSync = lMinutes.toString() + " minutes ago";
                            else {
                                Long lHours = lMinutes / 60;
                                if (lHours < 48) sLastSync = lHours.toString() + " hours ago";
                                else sLastSync = cUtils.getISOTimeStampUTC(lLastSyncDate) + " UTC";
                            }
                        }
                    }
                    // The label changes as time passes, so a rebuild happens roughly when a shown
                    // age text would change. Appending or setting keeps cache index i matched to
                    // table i.
                    if (aLastSync.size() > i && !aLastSync.get(i).equals(sLastSync)) DBDirty = true;
                    if (aLastSync.size() <= i) aLastSync.add(sLastSync);
                    else aLastSync.set(i, sLastSync);

                    // The row count is queried for every table on every tick, whether or not
                    // anything is rebuilt.
                    Integer cRow = cGlobal.cdb.getScalarInt("SELECT COUNT(*) FROM `" + sTable + "` WHERE 1");

                    if (aRowCount.size() > i && !Objects.equals(aRowCount.get(i), cRow)) DBDirty = true;
                    if (aRowCount.size() <= i) aRowCount.add(cRow);
                    else aRowCount.set(i, cRow);

                    // Tables with a report timestamp field show the maximum value of that field,
                    // or "None" when they are empty. Tables without one show "n/a".
                    String sTimestampField = cSyncService.getReportTimestampFieldNoErr(sTable);

                    String sLastUpdate;
                    if (sTimestampField != null) {
                        sLastUpdate = cRow > 0 ? cGlobal.cdb.getScalar("SELECT MAX(`" + sTimestampField + "`) FROM `" + sTable + "` WHERE 1") : "None";
                    } else sLastUpdate = "n/a";

                    if (aLastUpdate.size() > i && !aLastUpdate.get(i).equals(sLastUpdate)) DBDirty = true;
                    if (aLastUpdate.size() <= i) aLastUpdate.add(sLastUpdate);
                    else aLastUpdate.set(i, sLastUpdate);
                }

                // Rebuilding only on a change avoids recreating every row's views every 5 seconds.
                if (DBDirty) {
                    tbTableStatus.removeAllViews();
                    for (Integer i = 0; i < aTables.size(); ++i) {
                        String sTable = aTables.get(i);
                        // Each table gets two rows with the same background, and the colour
                        // alternates by table index, so each table reads as one band.
                        Integer cBackColor = i%2 == 0 ? R.color.lightgreen : R.color.transparent;
                        TableRow tr1 = new TableRow(mCtx);
                        tr1.setTag("tr" + i.toString());
                        tr1.setVisibility(View.VISIBLE);
                        tr1.setPadding(6, 6, 6, 0);
                        String sDir = " Sent ";
                        // Tables whose name starts with "tbl" are labelled as received; all others
                        // are labelled as sent.
                        if (sTable.startsWith("tbl")) sDir = " Received ";

                        TextView tvCol = new TextView(mCtx);
                        tvCol.setVisibility(View.VISIBLE);
                        tvCol.setText(sTable);
                        tr1.addView(tvCol);

                        tvCol = new TextView(mCtx);
                        tvCol.setVisibility(View.VISIBLE);
                        tvCol.setText(sDir + aLastSync.get(i));
                        tr1.addView(tvCol);

                        tr1.setBackgroundResource(cBackColor);
                        tbTableStatus.addView(tr1);

                        tr1 = new TableRow(mCtx);
                        tr1.setVisibility(View.VISIBLE);
                        tr1.setPadding(6, 2, 6, 6);
                        tr1.setBackgroundResource(cBackColor);

                        Integer cRow = aRowCount.get(i);
                        tvCol = new TextView(mCtx);
                        tvCol.setVisibility(View.VISIBLE);
                        tvCol.setText(cRow > 0 ? cRow.toString() + "rows" : "empty");
                        tvCol.setTextSize(10f);
                        tr1.addView(tvCol);

                        tvCol = new TextView(mCtx);
                        tvCol.setVisibility(View.VISIBLE);
                        tvCol.setText("updated " + aLastUpdate.get(i));
                        tvCol.setTextSize(10f);
                        tr1.addView(tvCol);

                        tbTableStatus.addView(tr1);
                    }
                }

                /**
                 * Pull status messages from the status queue and display
                 */
                Boolean bEOF = false, bNewTxt = false;
                // The existing history is taken as the base. New messages are inserted at the
                // front, so the newest appear first, and the queue is drained until
                // getStatusFromQueue returns null.
                StringBuilder sb = new StringBuilder();
                sb.append(tvHist.getText());

                while (!bEOF) {
                    String sTxt = cSyncService.getStatusFromQueue();
                    if (sTxt != null) {
                        sb.insert(0, sTxt + "\n");
                        bNewTxt = true;
                    } else bEOF = true;
                }
                // Past 2048 characters, the text is cut at the last newline at or before index
                // 1512, or at 1500 if there is none, which drops the oldest lines. Example: at
                // length 2100 with a newline at 1490, 1490 characters are kept, so the loop ends
                // after one cut.
                while (sb.length() > 2048) {
                    int i = sb.length();
                    Integer cIdx = sb.lastIndexOf("\n", 1512);
                    if (cIdx < 0) cIdx = 1500;
                    sb.delete(cIdx, i);
                    bNewTxt = true;
                }
                // The text view is only set when something was added or trimmed, so an idle tick
                // leaves the view as it is.
                if (bNewTxt) tvHist.setText(sb.toString());
            } catch (Exception e) {
                // Any failure during a tick is logged and ends that tick; the next tick starts
                // over from the cached state.
                Log.e(TAG, "run: ", e);
            }
        }
    }

    /**
     * Each of the three sync handlers starts its sync only when none is active; otherwise it
     * reports on the status line and does nothing else.
     */
    public void sendAll(View v) {
        if (!cSyncService.isSyncActive()) cSyncService.syncSend(this);
        else tvStatus.setText("Sync already active..cannot start");
    }

    public void rxAll(View v) {
        if (!cSyncService.isSyncActive()) cSyncService.syncForce(this);
        else tvStatus.setText("Sync already active..cannot start");
    }

    public void rxLatest(View v) {
        if (!cSyncService.isSyncActive()) cSyncService.syncLatest(this);
        else tvStatus.setText("Sync already active..cannot start");
    }

    public void homeButton(View v) {
        // Opens Home on top of this activity without finishing it, so onDestroy is not triggered
        // here.
        startActivity(new Intent(this, Home.class));
    }

    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves all view work
     * to the handler.
     */
    private class tickTask extends TimerTask {
        public tickTask() {
            super();
            Log.d(TAG, "tickTask: created");
        }

        @Override
        public void run() {
            Handler h = mHandler;  // onDestroy may clear it meanwhile
            // The local copy makes the null check and the send use the same reference even if
            // onDestroy clears the field between them.
            if (h != null) h.obtainMessage(1).sendToTarget();
        }
    }
}
