/*
 * Drives the login form of MainActivity after a startup sync and checks what each login leads to:
 * the next activity started, the latest toast, and the prefs that are set. next reads the short
 * class name of the next queued activity intent, or null when none is queued, and each call
 * consumes one start. The second test covers a plain trader, a user sent to change the password,
 * an inactive and an unknown user, four wrong passwords that reveal the reminder, and a login
 * attempted after tblLogin has been emptied.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static String next(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // getShortClassName is relative to the package, hence values such as ".Home".
        return i == null ? null : i.getComponent().getShortClassName();
    }

    @Test
    public void adminLogsInToHome() throws Exception {
        MainActivity a = TestSupport.startAndSync();
        EditText etPwd = a.findViewById(R.id.loginPwd);
        a.findViewById(R.id.bnViewPwd).performClick();
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the toggle is checked
        // apart from the text class bits.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, etPwd.getInputType() & InputType.TYPE_MASK_VARIATION);
        a.findViewById(R.id.bnViewPwd).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, etPwd.getInputType() & InputType.TYPE_MASK_VARIATION);
        TestSupport.login(a, "admin", "Admin123");
        assertEquals(".Home", next(a));
        assertEquals("Welcome admin!", ShadowToast.getTextOfLatestToast());
        // Both prefs are read back as strings; "1" here marks the admin login and its person id.
        assertEquals("1", cGlobal.getPref("admin"));
        assertEquals("1", cGlobal.getPref("loginPID"));
    }

    @Test
    public void otherUsersAndRefusals() throws Exception {
        MainActivity a = TestSupport.startAndSync();
        // Clears the intents queued during startup so that next() sees only the activity this
        // login starts.
        shadowOf(a).clearNextStartedActivities();
        TestSupport.login(a, "trader", "Trader123");   // $2y$ hash, no admin row
        assertEquals(".Home", next(a));
        assertEquals("0", cGlobal.getPref("admin"));
        TestSupport.login(a, "newuser", "OneUse99");
        assertEquals(".ChangePwd", next(a));
        TestSupport.login(a, "olduser", "Old12345");
        assertEquals("User is not active", ShadowToast.getTextOfLatestToast());
        TestSupport.login(a, "nobody", "Admin123");
        assertEquals("User name not found", ShadowToast.getTextOfLatestToast());
        TextView tvReminder = a.findViewById(R.id.loginPwdReminder);
        // The reminder is checked before each attempt, so it stays empty through the first three
        // wrong passwords and is only filled after the fourth.
        for (int i = 1; i <= 4; i++) {
            assertEquals("", tvReminder.getText().toString());
            TestSupport.login(a, "admin", "admin123");
            assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Password reminder: the usual", tvReminder.getText().toString());
        // None of the refused logins started an activity, and the earlier starts were consumed by
        // the earlier next calls.
        assertNull(next(a));
        // With tblLogin emptied, the admin credentials that worked before get the
        // not-yet-downloaded message instead of a login.
        cGlobal.cdb.execute("DELETE FROM tblLogin");
        TestSupport.login(a, "admin", "Admin123");
        assertEquals("User details not yet downloaded, please wait until synchroniseation is successful",
                ShadowToast.getTextOfLatestToast());
    }
}
