/*
 * Tests SyncStatusActivity against a synced app: the status line, two table rows per database
 * table, the upload all, download all and download latest buttons, the busy message when a second
 * pass is asked for, the offline state and the button back to Home. text forces a redraw by
 * sending message 1 to the activity's static handler and draining the looper, then reads a view.
 * passDone reads the history and looks only at the text before the first "Sync started", the
 * newest pass, requiring both the given line and "Sync finished" there and no sync running. The
 * field s must be set before text, passDone or cell are used.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncStatusTest {
    private SyncStatusActivity s;

    // what the screen shows after a tick of its timer
    private String text(int id) {
        // Sending what 1 and draining the looper redraws the screen now instead of waiting for its
        // timer.
        SyncStatusActivity.mHandler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    // true once the newest pass in the history has finished and posted sLine
    private boolean passDone(String sLine) {
        String sHist = text(R.id.tvHist);
        int i = sHist.indexOf("Sync started");
        // i > 0 requires text before the marker, so a pass that has only started does not count.
        return i > 0 && !cSyncService.isSyncActive() && sHist.substring(0, i).contains(sLine) && sHist.substring(0, i).contains("Sync finished");
    }

    private String cell(int iRow, int iCol) {
        // Each table takes two rows: even rows give its name and when it was last synced, odd rows
        // its row count and last timestamp.
        TableRow tr = (TableRow) ((TableLayout) s.findViewById(R.id.tbTableStatus)).getChildAt(iRow);
        return ((TextView) tr.getChildAt(iCol)).getText().toString();
    }

    @Test
    public void showsEachTableAndTheButtonsStartTheirSync() throws Exception {
        TestSupport.startAndSync();
        ContentValues cv = new ContentValues();
        cv.put("crCardNo", 1);
        cv.put("crTimeStamp", "2025-01-02 03:04:05");
        // One unsent rptCardReads row with a known timestamp, inserted straight into the database.
        cDatabase.db.insert("rptCardReads", null, cv);
        ActivityController<SyncStatusActivity> c = Robolectric.buildActivity(SyncStatusActivity.class).setup();
        s = c.get();
        assertEquals("Background sync not active", text(R.id.tvStatus));
        List<String> aTables = cGlobal.cdb.listTables();
        assertEquals(2 * aTables.size(), ((TableLayout) s.findViewById(R.id.tbTableStatus)).getChildCount());
        // Index times two is the first of the two rows for that table.
        int i = 2 * aTables.indexOf("tblLogin"), j = 2 * aTables.indexOf("rptCardReads");
        assertEquals("tblLogin Received moments ago", cell(i, 0) + cell(i, 1));
        // Downloaded tables show "n/a" for the last timestamp, while sent tables show the newest
        // row's time.
        assertEquals(cGlobal.cdb.getScalarInt("SELECT COUNT(*) FROM tblLogin") + "rows updated n/a", cell(i + 1, 0) + " " + cell(i + 1, 1));
        assertEquals("rptCardReads Sent moments ago", cell(j, 0) + cell(j, 1));
        // The count cell has no space, so the two cells join as "1rows updated" followed by the
        // inserted row's timestamp.
        assertEquals("1rows updated 2025-01-02 03:04:05", cell(j + 1, 0) + " " + cell(j + 1, 1));

        s.findViewById(R.id.bnUploadAll).performClick();
        TestSupport.waitFor(() -> passDone("rptCardReads: 1 rows sent"));
        s.findViewById(R.id.bnDownloadAll).performClick();
        int nGoods = TestSupport.server().rows("tblGoods").size();
        TestSupport.waitFor(() -> passDone("tblGoods: " + nGoods + " rows received"));
        // Holding the server's monitor keeps the download latest pass running while upload all is
        // pressed, which produces the busy message.
        synchronized (TestSupport.server()) {  // the server answers nothing until this block ends
            s.findViewById(R.id.bnDownloadLatest).performClick();
            s.findViewById(R.id.bnUploadAll).performClick();
            assertEquals("Sync already active..cannot start", ((TextView) s.findViewById(R.id.tvStatus)).getText().toString());
        }
        // Download latest finds nothing newer than the download all pass before it, so 0 goods
        // rows come down.
        TestSupport.waitFor(() -> passDone("tblGoods: 0 rows received"));

        shadowOf((ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the tick reports no connection and disables all three sync
        // buttons.
        assertEquals("No sync possible.. internet not connected", text(R.id.tvStatus));
        for (int id : new int[]{R.id.bnUploadAll, R.id.bnDownloadAll, R.id.bnDownloadLatest}) assertFalse(s.findViewById(id).isEnabled());

        ((ViewGroup) s.findViewById(R.id.bnUploadAll).getParent()).getChildAt(3).performClick();
        assertEquals(Home.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        c.destroy();
    }
}
