/*
 * Drives the one-use password flow end to end against the test server. A login with a one-use
 * password must open ChangePwd, which refuses to save while offline and stops its timer thread
 * when destroyed. Online, each validation rule is checked through the toast it raises, and the
 * server hash must stay unchanged while saves are refused. A valid save then has to reach both the
 * server row and the phone's tblLogin, and the new password must log in to Home.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import lib.cga.cCryptoUtils;

@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest {

    /**
     * Polls until the activity has started some screen, since the login and save results can
     * arrive after the click returns; the one-slot array carries the intent out of the lambda.
     */
    private static Intent nextStarted(android.app.Activity a) throws Exception {
        Intent[] i = new Intent[1];
        TestSupport.waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /**
     * Fills both password fields and the reminder, presses save and returns the latest toast,
     * which is the only feedback a rule check gives.
     */
    private static String save(ChangePwd c, String sPwd1, String sPwd2, String sRemind) {
        ((EditText) c.findViewById(R.id.newPwd1)).setText(sPwd1);
        ((EditText) c.findViewById(R.id.newPwd2)).setText(sPwd2);
        ((EditText) c.findViewById(R.id.remind)).setText(sRemind);
        c.findViewById(R.id.save).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Looks up the test user's row in the server's tblLogin by user name, and returns null when no
     * row matches.
     */
    private static JSONObject serverLogin() throws Exception {
        for (JSONObject r : TestSupport.server().rows("tblLogin")) if (r.getString("loginUserName").equals("pwduser")) return r;
        return null;
    }

    // pwduser: loginID 7, loginPID 5, one-use password OneUse99 (a row only this test uses)
    @Test
    public void oneUsePasswordIsReplacedOnServerAndPhone() throws Exception {
        MainActivity a = TestSupport.startAndSync();
        // Clears the startups queued by the launch, so nextStarted sees only the screen chosen by
        // this login.
        shadowOf(a).clearNextStartedActivities();
        TestSupport.login(a, "pwduser", "OneUse99");
        Intent i = nextStarted(a);
        assertEquals(ChangePwd.class.getName(), i.getComponent().getClassName());
        String sOldHash = serverLogin().getString("loginPWD");

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Removes the active network so the next ChangePwd starts offline; the saved info is put
        // back once that screen is gone.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Takes a snapshot of the existing threads, so the timer started by this screen can be
        // found below as the one new "Timer-" thread.
        Set<Thread> old = Thread.getAllStackTraces().keySet();
        ActivityController<ChangePwd> co = Robolectric.buildActivity(ChangePwd.class, i).setup();
        ChangePwd off = co.get();
        TestSupport.waitFor(() -> !off.findViewById(R.id.save).isEnabled());
        assertTrue(((TextView) off.findViewById(R.id.tvStatus)).getText().toString().startsWith("No internet connected"));
        assertEquals("You must have an Internet connection", save(off, "NewPass77", "NewPass77", "my reminder"));
        // the screen's heartbeat timer thread ends when the screen is destroyed
        Thread timer = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-") && !old.contains(t)) timer = t;
        co.pause().stop().destroy();
        // Waits at most five seconds for the timer to end, so a thread that keeps running fails
        // the assertion below instead of hanging the test.
        timer.join(5000);
        assertFalse(timer.isAlive());
        shadowOf(cm).setActiveNetworkInfo(ni);

        ChangePwd c = Robolectric.buildActivity(ChangePwd.class, i).setup().get();
        TestSupport.waitFor(() -> c.findViewById(R.id.save).isEnabled());
        assertEquals("Passwords must match!", save(c, "NewPass77", "NewPass78", "my reminder"));
        assertTrue(save(c, "Ab1", "Ab1", "my reminder").startsWith("Password too short"));
        assertEquals("Please enter a password with mixed UPPER and lower case characters", save(c, "newpass77", "newpass77", "my reminder"));
        assertEquals("Please enter a password with mixed UPPER and lower case characters", save(c, "NEWPASS77", "NEWPASS77", "my reminder"));
        assertTrue(save(c, "NewPass77", "NewPass77", "myre").startsWith("set a reminder"));
        // None of the refused saves above may have reached the server, so the stored hash is still
        // the old one.
        assertEquals(sOldHash, serverLogin().getString("loginPWD"));

        save(c, "NewPass77", "NewPass77", "my reminder");
        assertEquals(Home.class.getName(), nextStarted(c).getComponent().getClassName());
        JSONObject r = serverLogin();
        // The server keeps only a bcrypt hash, so the new password is checked against it with the
        // app's salt.
        assertTrue(new cCryptoUtils(cPwd.getSaltForBcrypt()).CheckBCRYPTHash("NewPass77", r.getString("loginPWD")));
        assertEquals("my reminder", r.getString("loginPwdreminder"));
        assertEquals("", r.getString("loginOneUsePwd"));
        // The phone's copy of the login row must match the server after the save.
        assertEquals(r.getString("loginPWD"), cGlobal.cdb.getScalar("SELECT loginPWD FROM tblLogin WHERE loginID=7"));

        TestSupport.login(a, "pwduser", "NewPass77");
        assertEquals(Home.class.getName(), nextStarted(a).getComponent().getClassName());
    }
}
