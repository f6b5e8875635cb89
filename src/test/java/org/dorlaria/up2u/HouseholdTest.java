/*
 * Tests the household list and the household editor against the synced test data. openList sets up
 * a phone with a camera app, logs in and walks from Home to the list; open then builds each
 * started screen from its intent and clears the queue. Tests add a household, edit one, search and
 * tap rows, and read what was stored with record from rptNewHousehold, the table of pending new
 * and edited households. Edits stay pending until a sync sends them and the server approves them.
 * Staff other than admin are turned away from both screens.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * rows and the clicks on rvList use only the children a RecyclerView has laid out, so the tall
 * screen leaves room for every row of these short lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class HouseholdTest {
    /**
     * Kept so that later logins and the intents built by hand can use the running main screen.
     */
    private MainActivity main;

    /**
     * Runs all queued main looper tasks, including layout posted by a new screen or a dismissed
     * dialog.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen that the given one has just started, from its intent. */
    private static <T extends Activity> T open(Activity from, Class<T> c) {
        // Takes the newest started intent and checks its target before building it.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Clearing stops a later getNextStartedActivity on this screen from returning this intent
        // again.
        shadowOf(from).clearNextStartedActivities();
        T t = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return t;
    }

    /** Starts the app on a phone with a camera app, logs in and opens the household list from Home. */
    private HouseholdListActivity openList(String sUser, String sPwd, String sSQL) throws Exception {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Declares a camera and registers an activity for ACTION_IMAGE_CAPTURE with the default
        // category, so the app's capture intent finds an app to resolve to.
        spm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName cam = new ComponentName("com.camera", "com.camera.Capture");
        spm.addActivityIfNotPresent(cam);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        spm.addIntentFilterForActivity(cam, f);
        main = TestSupport.startAndSync();
        // Optional SQL runs on the local database after the sync, so the rows it adds or changes
        // are seen by the list when it opens.
        if (sSQL != null) cGlobal.cdb.execute(sSQL);
        TestSupport.login(main, sUser, sPwd);
        Home h = open(main, Home.class);
        h.findViewById(R.id.bnHouseholds).performClick();
        return open(h, HouseholdListActivity.class);
    }

    private static RecyclerView rv(HouseholdListActivity l) {
        return l.findViewById(R.id.rvList);
    }

    /** Title | label of each row, [photo] when it shows one. */
    private static String rows(HouseholdListActivity l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv(l).getChildCount(); i++) {
            View v = rv(l).getChildAt(i);
            sb.append(((TextView) v.findViewById(R.id.tvTitle)).getText()).append(" | ")
                    .append(((TextView) v.findViewById(R.id.tvLabel)).getText())
                    .append(v.findViewById(R.id.imgStatus).getVisibility() == View.VISIBLE ? " [photo]\n" : "\n");
        }
        return sb.toString();
    }

    private static String search(HouseholdListActivity l, String s, int iRows) throws Exception {
        ((EditText) l.findViewById(R.id.etSearch)).setText(s);
        // Waits for both the adapter count and the laid-out children, so the filter has finished
        // and the list has been drawn before the rows are read.
        TestSupport.waitFor(() -> rv(l).getAdapter().getItemCount() == iRows && rv(l).getChildCount() == iRows);
        return rows(l);
    }

    private static EditText field(Activity a, String sTag) {
        return a.getWindow().getDecorView().findViewWithTag(sTag);
    }

    private static void type(Activity a, String sTag, String s) {
        field(a, sTag).setText(s);
    }

    /** Camera button, then the camera app answers with a small photo. */
    private static void takePhoto(HouseholdViewActivity v) {
        v.findViewById(R.id.bnCamera).performClick();
        // The camera is started for a result; answering RESULT_OK with a bitmap under "data" is
        // how a capture app returns a thumbnail.
        Intent i = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(v).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("data", bm));
        // The same bitmap object must appear in the nominee image.
        assertSame(bm, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.ivNominee)).getDrawable()).getBitmap());
    }

    /**
     * Reads one record and joins the named columns with a trailing comma; a column missing from
     * the record appears as "null".
     */
    private static String record(String sSQL, String... asCols) {
        HashMap<String, String> r = cGlobal.cdb.getRecord(sSQL);
        StringBuilder sb = new StringBuilder();
        for (String s : asCols) sb.append(r.get(s)).append(',');
        return sb.toString();
    }

    @Test
    public void addHouseholdWithPhotoAndLocation() throws Exception {
        HouseholdListActivity l = openList("admin", "Admin123", null);
        // Starts GPS and feeds one fix, which the "here" button copies into latitude 4.85 and
        // longitude 31.58 below.
        LocationTest.startGps(main);
        LocationTest.fix(LocationManager.GPS_PROVIDER, 4.85, 31.58, 1700000000000L);
        l.findViewById(R.id.bnAddHousehold).performClick();
        HouseholdViewActivity v = open(l, HouseholdViewActivity.class);
        assertEquals("", field(v, "bHouseholdName").getText().toString());
        v.findViewById(R.id.bnSave).performClick();  // nothing typed yet: refused, nothing stored
        assertEquals("An error occurred getting values to save, check values and try again",
                ((TextView) v.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(field(v, "pName").getError().toString().startsWith("Name must be"));
        // The refused save left rptNewHousehold empty.
        assertEquals("0", cGlobal.cdb.getScalar("SELECT COUNT(*) FROM rptNewHousehold"));
        type(v, "pName", "Rose Lado");
        v.findViewById(R.id.rbFemale).performClick();
        v.findViewById(R.id.bnDate).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 5 is June and the stored DOB becomes
        // 1990-06-15.
        d.updateDate(1990, 5, 15);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        type(v, "bHouseholdName", "Lado family");
        type(v, "bReferenceNo", "HH-0000099");
        type(v, "bBoma", "Gudele");
        v.findViewById(R.id.bnHere).performClick();
        assertEquals("Location set to 'here'", ShadowToast.getTextOfLatestToast());
        type(v, "Age12", "2");  // females 0-5
        type(v, "Age3", "1");   // males 18-24
        takePhoto(v);
        assertTrue(v.findViewById(R.id.bnSave).isEnabled());
        v.findViewById(R.id.bnSave).performClick();
        // A new household gets -1 for both edited ids and 0 for approved; the 24 age counts hold 1
        // at index 3 and 2 at index 12, so the household count is 1 + 2 = 3.
        assertEquals("Rose Lado,Female,1990-06-15,Lado family,HH-0000099,4.85,31.58,-1,-1,0,0,3,"
                        + "0,0,0,1,0,0,0,0,0,0,0,0,2,0,0,0,0,0,0,0,0,0,0,0,",
                record("SELECT * FROM rptNewHousehold", "pName", "pGender", "pDOB", "bHouseholdName", "bReferenceNo", "bLatitude",
                        "bLongitude", "bEditedHID", "bEditedPID", "bApproved", "nhPicRef", "bHouseholdCount", "bAgeArray"));
        // Saving returns to the list, where the new household is the last row, marked pending, and
        // shows the photo marker.
        HouseholdListActivity l2 = open(v, HouseholdListActivity.class);
        assertTrue(rows(l2), rows(l2).endsWith("Lado family (HH-0000099): Rose Lado | NEW Record pending acceptance: Gudele [photo]\n"));
    }

    @Test
    public void listMarksSearchesAndRefuses() throws Exception {
        // Adds three pending rows: a new household (approved 0), an edit of household 2 (approved
        // NULL) and an approved new one (approved 1), which does not appear in the list below.
        HouseholdListActivity l = openList("admin", "Admin123",
                "INSERT INTO rptNewHousehold (bEditedHID, bEditedPID, bHouseholdName, bReferenceNo, pName, bBoma, bPayam,"
                        + " bCategory1, bCategory2, bCategory3, bApproved) VALUES (-1, -1, 'Lado family', 'HH-0000099', 'Rose Lado',"
                        + " 'Gudele', '', '', '', '', 0), (2, 11, 'Deng family', 'HH-0000002', 'John Deng', '', '', '', '', '', NULL),"
                        + " (-1, -1, 'Done family', 'HH-0000098', 'Done', '', '', '', '', '', 1)");
        assertEquals("Akol family (HH-0000001): Grace Akol | Gudele, Northern Bari [photo]\n"
                + "Deng family (HH-0000002): John Deng | Edit pending acceptance: Munuki, Kator\n"
                + "Ajak family (HH-0000003): Mary Ajak | Rejaf, Rejaf,Household BLOCKED\n"
                + "Lado family (HH-0000099): Rose Lado | NEW Record pending acceptance: Gudele\n", rows(l));
        // Rows waiting for approval, whether edits or new records, are refused with a toast and
        // start no screen.
        rv(l).getChildAt(1).performClick();
        assertEquals("You cannot edit this until the previous changes are approved", ShadowToast.getTextOfLatestToast());
        rv(l).getChildAt(3).performClick();
        assertEquals("You cannot edit a new hosuehold request until it is approved (or rejected)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(l).getNextStartedActivity());
        rv(l).getChildAt(0).performClick();
        // Household rows open the editor with their id as HID, while the add button passes "NEW".
        assertEquals("1", shadowOf(l).getNextStartedActivity().getStringExtra("HID"));
        l.findViewById(R.id.bnAddHousehold).performClick();
        assertEquals("NEW", shadowOf(l).getNextStartedActivity().getStringExtra("HID"));
        // Search ignores case; "gudele" matches both the Akol and the Lado rows through their
        // boma.
        assertTrue(search(l, "AKOL", 1).startsWith("Akol family"));
        assertTrue(search(l, "gudele", 2).contains("Lado family"));
        // Extra spaces are ignored, and every word has to match the same row: "rejaf rose" gives 0
        // rows, although each word matches a different household.
        assertTrue(search(l, " rejaf  mary ", 1).startsWith("Ajak family"));
        search(l, "rejaf rose", 0);
        search(l, "", 4);
        ((EditText) l.findViewById(R.id.etSearch)).setText("akol");
        // Runs one looper task at a time, stopping once the adapter holds the filtered row and
        // before the RecyclerView has laid out its children again, so child 2 is still an old
        // view.
        while (rv(l).getAdapter().getItemCount() != 1) {  // the filter's result only, not the layout after it
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20); else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        rv(l).getChildAt(2).performClick();  // tapped before the list is laid out again: ignored
        assertNull(shadowOf(l).getNextStartedActivity());
        // others are sent Home
        TestSupport.login(main, "trader", "Trader123");
        Home h = open(main, Home.class);
        h.findViewById(R.id.bnHouseholds).performClick();
        HouseholdListActivity lt = open(h, HouseholdListActivity.class);
        // A trader is sent Home and the list screen closes itself.
        assertEquals(Home.class.getName(), shadowOf(lt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lt.isFinishing());
    }

    @Test
    public void editRulesPhotoSaveAndApproval() throws Exception {
        HouseholdListActivity l = openList("admin", "Admin123", null);
        // Row 0 is household 1, whose nominee is Grace Akol.
        rv(l).getChildAt(0).performClick();
        HouseholdViewActivity v = open(l, HouseholdViewActivity.class);
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{"pName", "pDOB", "bHouseholdName", "bReferenceNo", "bBoma", "bLatitude", "Age1", "Age13", "Age0"}) {
            sb.append(field(v, s).getText()).append(',');
        }
        assertEquals("Grace Akol,1982-04-10,Akol family,HH-0000001,Gudele,4.85,1,1,0,", sb.toString());
        assertTrue(((RadioButton) v.findViewById(R.id.rbFemale)).isChecked());
        v.findViewById(R.id.bnBack).performClick();  // nothing changed: straight back
        assertEquals(HouseholdListActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        v.findViewById(R.id.bnDate).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker starts on the stored DOB 1982-04-10 and reports the month counting from 0, so
        // April is read as 3.
        assertEquals("1982-3-10", shadowOf(d).getYear() + "-" + shadowOf(d).getMonthOfYear() + "-" + shadowOf(d).getDayOfMonth());
        d.dismiss();
        v.findViewById(R.id.bnHere).performClick();
        // No GPS fix is fed in this test, so "here" has nothing to set.
        assertEquals("Sorry location service is not on/ no location available", ShadowToast.getTextOfLatestToast());
        takePhoto(v);
        // The photo is saved as a file, and the person row's pMainPhoto reads "0".
        assertTrue(new File(v.getFilesDir(), "person_10_0.jpg").exists());
        assertEquals("0", cGlobal.cdb.getScalar("SELECT pMainPhoto FROM tblPerson WHERE pID=10"));
        // A second photo is refused, as a nominee photo is now set.
        v.findViewById(R.id.bnCamera).performClick();
        assertEquals("Overwriting nominee photo not yet implemented", ShadowToast.getTextOfLatestToast());
        // Sixty-five characters, used for the name and category limits in the table below.
        String x65 = new String(new char[65]).replace('\0', 'x');
        // Each rule is a field tag, a bad value and the start of the error it must raise; "-90"
        // and "180.5" test the edges of the latitude and longitude ranges.
        String[][] asRules = {{"pName", "Al", "Name must be between 3 and 64"}, {"pDOB", "2001-02-30", "That Date does not"},
                {"pDOB", (Calendar.getInstance().get(Calendar.YEAR) - 5) + "-01-01", "Nominee DOB must be between 10 and 90"}, {"bHouseholdName", x65, "Name must be bwteen"},
                {"bLatitude", "-90", "Latitude must be a number"}, {"bLongitude", "180.5", "Longitude must be a number"},
                {"bLongitude", "", "Longitude must be a valid"}, {"bBoma", "G", "Boma must"}, {"bPayam", "K", "Payam must"},
                {"bCounty", "J", "County must"}, {"bRegionCode", "J", "Region Code must"}, {"bCategory3", x65, "Category can only"},
                {"bReferenceNo", "HH-1", "Reference must"}, {"bNotes", new String(new char[1025]), "Notes can only"},
                {"Age0", "31", "Number must be between 0 and 30"}, {"Age0", "", "Error validaing number"}};
        TextView tvStatus = v.findViewById(R.id.tvStatus);
        // For each rule the error must show on the field and in tvStatus and disable save; a good
        // value must then clear it and enable save again.
        for (String[] as : asRules) {
            String sOld = field(v, as[0]).getText().toString();
            type(v, as[0], as[1]);
            assertTrue(as[0], field(v, as[0]).getError().toString().startsWith(as[2]));
            assertTrue(as[0], tvStatus.getText().toString().startsWith(as[2]));
            assertFalse(as[0], v.findViewById(R.id.bnSave).isEnabled());
            // Other fields get back their old text, while Age0 is set to "2" each time, which is
            // the count the save below records.
            type(v, as[0], as[0].equals("Age0") ? "2" : sOld);
            assertNull(field(v, as[0]).getError());
            assertTrue(as[0], v.findViewById(R.id.bnSave).isEnabled());
        }
        type(v, "Age0", "31");  // not taken: the last good count stays
        shadowOf(v).clearNextStartedActivities();
        v.findViewById(R.id.bnBack).performClick();  // changed: asks first
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have made changes to these values\nAre you sure you want to leave this page ?", shadowOf(dlg).getMessage());
        // The negative button keeps the user on the screen, so no screen is started.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(v).getNextStartedActivity());
        type(v, "Age0", "2");
        v.findViewById(R.id.bnSave).performClick();
        // The edit records household 1, nominee 10 and boma Gudele; the age counts hold 2 at index
        // 0 and 1 at indexes 1, 4, 13 and 16, so the household count is 2 + 1 + 1 + 1 + 1 = 6.
        assertEquals("1,10,Gudele,2,1,0,0,1,0,0,0,0,0,0,0,0,1,0,0,1,0,0,0,0,0,0,0,6,", record("SELECT * FROM rptNewHousehold",
                "bEditedHID", "bEditedPID", "bBoma", "bAgeArray", "bHouseholdCount"));
        l = open(v, HouseholdListActivity.class);
        // The list now marks household 1 as an edit waiting for acceptance.
        assertTrue(rows(l).startsWith("Akol family (HH-0000001): Grace Akol | Edit pending acceptance: Gudele, Northern Bari [photo]\n"));
        // the household screen itself refuses while the edit is pending, and opens once the server approved it
        Intent i = new Intent(main, HouseholdViewActivity.class).putExtra("HID", "1");
        v = Robolectric.buildActivity(HouseholdViewActivity.class, i).setup().get();
        assertEquals("You cannot edit this until changes are approved", ShadowToast.getTextOfLatestToast());
        assertTrue(v.isFinishing());
        // Sends the pending edit, waits for the sync to end, has the server approve the record by
        // its nhUUID, then syncs down so that the phone learns of the approval.
        cSyncService.syncSend(main);
        TestSupport.waitFor(() -> !cSyncService.isSyncActive());
        TestSupport.server().approve(cGlobal.cdb.getScalar("SELECT nhUUID FROM rptNewHousehold"), 1);
        TestSupport.syncDown();
        v = Robolectric.buildActivity(HouseholdViewActivity.class, i).setup().get();
        assertEquals("Grace Akol", field(v, "pName").getText().toString());
    }

    @Test
    public void opensNoNomineeAndNoAgesRefusesNonAdmin() throws Exception {
        // Household 3 loses its nominee and its age array, and household 2 gets an empty age
        // array; both cases must still open, with zero counts.
        HouseholdListActivity l = openList("admin", "Admin123", "UPDATE tblHouseHold SET bNomineePID=NULL, bAgeArray=NULL WHERE bID=3");
        cGlobal.cdb.execute("UPDATE tblHouseHold SET bAgeArray='' WHERE bID=2");
        rv(l).getChildAt(2).performClick();
        HouseholdViewActivity v = open(l, HouseholdViewActivity.class);
        // With no nominee the name is blank, and a NULL age array shows zeros.
        assertEquals("Ajak family,,0,0,", field(v, "bHouseholdName").getText() + "," + field(v, "pName").getText() + ","
                + field(v, "Age1").getText() + "," + field(v, "Age13").getText() + ",");
        type(v, "pName", "Mary Ajak");
        type(v, "pDOB", "1990-12-05");
        v.findViewById(R.id.bnSave).performClick();
        // A household with no nominee is saved with -1 for the edited person; with no gender
        // chosen it stores "Other", and the household count is 0.
        assertEquals("3,-1,Mary Ajak,Other,0,", record("SELECT * FROM rptNewHousehold", "bEditedHID", "bEditedPID", "pName", "pGender", "bHouseholdCount"));
        v = Robolectric.buildActivity(HouseholdViewActivity.class, new Intent(main, HouseholdViewActivity.class).putExtra("HID", "2")).setup().get();
        // An empty age array also opens with zero counts.
        assertEquals("John Deng,0,0,", field(v, "pName").getText() + "," + field(v, "Age1").getText() + "," + field(v, "Age13").getText() + ",");
        // others are sent back
        TestSupport.login(main, "trader", "Trader123");
        v = Robolectric.buildActivity(HouseholdViewActivity.class, new Intent(main, HouseholdViewActivity.class).putExtra("HID", "1")).setup().get();
        // A trader opening the editor directly is sent back to the list and the editor closes.
        assertTrue(v.isFinishing());
        assertEquals(HouseholdListActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
    }
}
