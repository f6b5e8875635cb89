/*
 * Runs cSyncService passes against the test server and checks what each one moves. pass starts the
 * status queue, runs the action, waits until no sync is active and returns every status line
 * drained from the queue. The first test checks that the startup download matches the server's
 * counts for every tbl table and the photo bytes, that syncLatest brings down a user known only to
 * the server but leaves locally deleted goods missing, and that syncForce restores them. The
 * second inserts one report row per rpt table plus a location and two photos, sends twice to prove
 * each goes up once, then downloads a household approval.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    // runs one pass as r starts it and returns the status lines it posted
    static String pass(Runnable r) throws Exception {
        // The queue is started before the action so none of the pass's lines are missed.
        cSyncService.startStatusQueue();
        r.run();
        TestSupport.waitFor(() -> !cSyncService.isSyncActive());
        StringBuilder sb = new StringBuilder();
        // Drains until the queue returns null, one line per status.
        for (String s; (s = cSyncService.getStatusFromQueue()) != null; ) sb.append(s).append('\n');
        return sb.toString();
    }

    private static int count(String sTable) {
        return cGlobal.cdb.getScalarInt("SELECT COUNT(*) FROM " + sTable);
    }

    @Test
    public void downloadAllAndLatestFillTheTablesAndPhotos() throws Exception {
        MainActivity a = TestSupport.startAndSync();
        for (String sTable : cGlobal.cdb.listTables()) {
            // Only tbl tables are compared; rpt tables hold local reports and are sent, not
            // downloaded.
            if (sTable.startsWith("tbl")) assertEquals(sTable, TestSupport.server().rows(sTable).size(), (int) count(sTable));
        }
        // The local file for ids 10 and 1 must match the server image "10:1" byte for byte.
        File f = new File(cSyncService.getLocalFileNameVer(10, 1, a));
        assertArrayEquals(TestSupport.server().image("10:1"), Files.readAllBytes(f.toPath()));

        // a user that only the server knows (admin's password), and a local loss that latest leaves alone
        JSONObject u = new JSONObject(TestSupport.server().rows("tblLogin").get(0).toString());
        // A current _ts makes the row newer than the last login download.
        u.put("loginID", 90).put("loginPID", 90).put("loginUserName", "syncuser").put("_ts", cUtils.getISOTimeStampUTC());
        TestSupport.server().rows("tblLogin").add(u);
        cGlobal.cdb.execute("DELETE FROM tblGoods");
        TestSupport.login(a, "syncuser", "Admin123");
        // Before the next pass the new user exists only on the server.
        assertEquals("User name not found", ShadowToast.getTextOfLatestToast());
        long lSync = cGlobal.getPrefL("DBSYNCtblLogin", 0L);

        assertTrue(pass(() -> cSyncService.syncLatest(a)).contains("tblLogin: "));
        assertTrue(cGlobal.getPrefL("DBSYNCtblLogin", 0L) > lSync);
        // syncLatest does not refill goods, since no server goods row changed since the last
        // download.
        assertEquals(0, (int) count("tblGoods"));
        shadowOf(a).clearNextStartedActivities();
        TestSupport.login(a, "syncuser", "Admin123");
        assertEquals(Home.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // syncForce downloads whole tables, so the goods count matches the server again.
        String s = pass(() -> cSyncService.syncForce(a));
        assertEquals(TestSupport.server().rows("tblGoods").size(), (int) count("tblGoods"));
        assertTrue(s, s.contains("tblGoods: " + count("tblGoods") + " rows received") && s.contains("Sync finished"));

        // a call with a user name for basic authentication goes through as well
        String sTest = serverAPIHandler.getURL(cGlobal.getPref("APIURL") + "?R=test", "admin", "Admin123");
        assertTrue(sTest, sTest != null && sTest.startsWith("OK"));
    }

    @Test
    public void reportsAndPhotosGoUpOnceAndApprovalsComeDown() throws Exception {
        MainActivity a = TestSupport.startAndSync();
        String sMe = cGlobal.getInstallationUUID(), sUUID = UUID.randomUUID().toString(), sNow = cUtils.getISOTimeStampUTC();
        // Each entry names the table, its machine id column, a key column and a timestamp column;
        // rptLocation has only two and is filled through saveLocation instead.
        String[][] aRows = {{"rptCardReads", "crMachineID", "crCardNo", "crTimeStamp"}, {"rptTransactions", "trMachineID", "trCardNo", "trTimeStamp"},
                {"rptCheckInOut", "chMachineID", "chBID", "chTimeStamp"}, {"rptNewHousehold", "nhMachineID", "bEditedHID", "nhTimestamp"},
                {"rptLocation", "gpsMachineID"}};
        for (String[] r : aRows) {
            if (r.length < 4) continue;
            ContentValues cv = new ContentValues();
            cv.put(r[1], sMe);
            // The key column gets -1 in every inserted row.
            cv.put(r[2], -1);
            cv.put(r[3], sNow);
            if (r[0].equals("rptNewHousehold")) {
                cv.put("nhUUID", sUUID);
                cv.put("bApproved", 0);
            }
            cDatabase.db.insert(r[0], null, cv);
        }
        Location loc = new Location("gps");
        loc.setLatitude(4.85);
        loc.setLongitude(31.6);
        cDatabase.saveLocation("gps", loc);
        byte[] abNew = {1, 2, 3}, abPerson = {4, 5, 6};
        Files.write(new File(cSyncService.getNewLocalFileName(-1, a)).toPath(), abNew);
        Files.write(new File(cSyncService.getNewLocalFileName(11, a)).toPath(), abPerson);
        // Household list size before the approval, compared at the end.
        int nListed = new HouseholdAdapter(a).getItemCount();

        // The second send finds nothing new, so it reports 0 rows for each table and 0 photos.
        String s1 = pass(() -> cSyncService.syncSend(a)), s2 = pass(() -> cSyncService.syncSend(a));
        for (String[] r : aRows) {
            String t = r[0];
            assertTrue(s1, s1.contains(t + ": 1 rows sent"));
            assertTrue(s2, s2.contains(t + ": 0 rows sent"));
            int n = 0;
            // Exactly one server row per table carries this installation's id, so the second send
            // added no duplicates.
            for (JSONObject jo : TestSupport.server().rows(t)) if (sMe.equals(jo.optString(r[1]))) n++;
            assertEquals(t, 1, n);
            assertTrue(cGlobal.getPrefL("DBSYNC" + t, 0L) > 0);
        }
        assertTrue(s1.contains("Photos: 2 sent") && s2.contains("Photos: 0 sent"));
        // A photo for the new household is stored under the machine id, -1 and 0; one for an
        // existing person under "11:0".
        assertArrayEquals(abNew, TestSupport.server().image(sMe + ":-1:0"));
        assertArrayEquals(abPerson, TestSupport.server().image("11:0"));

        TestSupport.server().approve(sUUID, 1);
        // Approving on the server and syncing latest sets bApproved to 1 in the local row.
        assertTrue(pass(() -> cSyncService.syncLatest(a)).contains("Household approvals: 1 received"));
        assertEquals(1, (int) cGlobal.cdb.getScalarInt("SELECT bApproved FROM rptNewHousehold"));
        // The approved household no longer counts among the listed households.
        assertEquals(nListed - 1, new HouseholdAdapter(a).getItemCount());
    }
}
