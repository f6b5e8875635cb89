/*
 * Checks MainActivity's startup: the login form and version text once the progress bar hides, the
 * location service start, and a non-empty installation id. Further tests cover startup without
 * phone-state permission, an offer of a newer build where Yes opens its URL and No carries on to
 * login and sync, and a server that rejects the API key, which ends startup online but is not
 * checked offline. dialogAfter waits for a dialog other than the one passed, and message reads the
 * text of an AlertDialog. launchWithKey resets the app, builds the activity, optionally drops the
 * network, then stores the server URL and key and re-initialises serverAPIHandler with them before
 * granting permissions.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLoginFormAndVersion() throws Exception {
        MainActivity a = TestSupport.startAndSync();
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginName).getVisibility());
        // The version text is the version name, the code in brackets and a trailing space.
        assertEquals("1.18 (18) ", ((TextView) a.findViewById(R.id.tvVersion)).getText().toString());
        // The same queued location service intent that LocationTest runs is only inspected here.
        assertEquals(GPSService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(cGlobal.getInstallationUUID().length() > 0);
    }

    // a phone refuses getImei before READ_PHONE_STATE is granted, and from API 29 on always at this targetSdk
    @Test
    public void firstLaunchWithoutAccessToTheImeiStillStarts() throws Exception {
        // The shadowed TelephonyManager now refuses calls that need READ_PHONE_STATE.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        TestSupport.startAndSync();
        // The refusal produces no dialog, and the installation id falls back to one starting with
        // "noimei-".
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(cGlobal.getInstallationUUID().startsWith("noimei-"));
    }

    // the next dialog shown, and its message
    private static Dialog dialogAfter(Dialog old) throws Exception {
        // Compares by identity, so a dialog already seen does not count; with null any dialog
        // counts.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        // android.R.id.message is the framework id of an AlertDialog's message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerVersionOfferedYesOpensItsUrlNoGoesOn() throws Exception {
        String sUrl = "https://localhost/up2u/up2u-19.apk";
        // The server offers build 19, newer than the 18 shown in the version text, which makes the
        // app offer an update.
        TestSupport.server().setLatestVersion(19, sUrl);
        try {
            MainActivity a = TestSupport.launch().get();
            AlertDialog d = (AlertDialog) dialogAfter(null);
            assertTrue(message(d).startsWith("A Newer version"));
            // The login button stays hidden while the offer is open.
            assertEquals(View.GONE, a.findViewById(R.id.butLogin).getVisibility());
            shadowOf(a).clearNextStartedActivities();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Draining the main looper lets work posted by the button's handler run before the
            // started activity is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(sUrl, i.getDataString());
            // After handing the URL to a viewing activity, MainActivity finishes instead of going
            // on to login.
            assertTrue(a.isFinishing());

            MainActivity b = TestSupport.launch().get();
            ((AlertDialog) dialogAfter(d)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Choosing No must lead to the full startup: login button visible, logins downloaded
            // and no sync still running.
            TestSupport.waitFor(() -> b.findViewById(R.id.butLogin).getVisibility() == View.VISIBLE
                    && cGlobal.cdb.getScalarInt("SELECT COUNT(*) FROM tblLogin") > 0 && !cSyncService.isSyncActive());
        } finally {
            // Restores the server's offered build for later tests even when an assertion fails.
            TestSupport.server().setLatestVersion(18, "https://localhost/up2u/up2u.apk");
        }
    }

    // launches with the given API key, on line or not
    private static MainActivity launchWithKey(String sKey, boolean bOnline) throws Exception {
        TestSupport.resetApp();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network is dropped after setup and before the key and URL are stored.
        if (!bOnline) shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cGlobal.setPref("APIURL", TestSupport.server().url());
        cGlobal.setPref("APIKEY", sKey);
        // init receives the values just stored, so the handler works with the given key.
        serverAPIHandler.init(cGlobal.getPref("APIURL"), cGlobal.getPref("APIKEY"));
        TestSupport.grantPermissions(a);
        return a;
    }

    @Test
    public void failingServerEndsStartupButOfflineSkipsTheCheck() throws Exception {
        MainActivity a = launchWithKey("wrong-key", true);
        Dialog d = dialogAfter(null);
        assertEquals("Initialisation failed", message(d));
        assertEquals(View.GONE, a.findViewById(R.id.butLogin).getVisibility());

        MainActivity b = launchWithKey("wrong-key", false);
        TestSupport.waitFor(() -> b.findViewById(R.id.butLogin).getVisibility() == View.VISIBLE);
        // The offline launch showed no dialog of its own, so the first failure dialog is still the
        // latest.
        assertSame(d, ShadowDialog.getLatestDialog());
    }
}
