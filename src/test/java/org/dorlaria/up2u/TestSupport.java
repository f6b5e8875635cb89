package org.dorlaria.up2u;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/** Shared test steps: a fresh app state, the server stand-in, and waiting for worker threads. */
public class TestSupport {
    private static ApiServer server;

    /** The server stand-in, started once for the JVM (its tables live on between tests). */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) server = ApiServer.start(0, "stubs/server-seed.json");
        return server;
    }

    /** Forgets the process-wide state that a new app process would not have. */
    public static void resetApp() throws Exception {
        for (String f : new String[]{"cdb", "sharedP", "editor", "current_context", "gps"}) set(cGlobal.class, f, null);
        cDatabase.db = null;
        Field bg = cSyncService.class.getDeclaredField("mtBackground");
        bg.setAccessible(true);
        Thread t = (Thread) bg.get(null);
        if (t != null) t.interrupt();
        bg.set(null, null);
    }

    private static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** Points the app at the stand-in as MainActivity does it: the prefs, then serverAPIHandler.init. */
    public static void pointAtServer() throws Exception {
        cGlobal.setPref("APIURL", server().url());
        cGlobal.setPref("APIKEY", server().apiKey());
        serverAPIHandler.init(cGlobal.getPref("APIURL"), cGlobal.getPref("APIKEY"));
    }

    /** Grants what MainActivity asked for and answers as the system would. */
    public static void grantPermissions(MainActivity a) {
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) results[i] = PackageManager.PERMISSION_GRANTED;
        a.onRequestPermissionsResult(a.PERMISSION_CALLBACK_ID, asked, results);
    }

    /** Launches MainActivity as the launcher does, against the stand-in, and lets startup run. */
    public static ActivityController<MainActivity> launch() throws Exception {
        resetApp();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        pointAtServer();
        grantPermissions(c.get());
        return c;
    }

    /** Launches the app and waits until startup and its first background sync have finished. */
    public static MainActivity startAndSync() throws Exception {
        MainActivity a = launch().get();
        waitFor(() -> a.findViewById(R.id.butLogin).getVisibility() == View.VISIBLE
                && !cSyncService.isSyncActive() && cGlobal.cdb.getScalarInt("SELECT COUNT(*) FROM tblLogin") > 0);
        return a;
    }

    /** Types the user name and password into the login form and presses Login. */
    public static void login(MainActivity a, String sUser, String sPwd) {
        ((EditText) a.findViewById(R.id.loginName)).setText(sUser);
        ((EditText) a.findViewById(R.id.loginPwd)).setText(sPwd);
        a.findViewById(R.id.butLogin).performClick();
    }

    /** Downloads every table again through the app's own sync (download all). */
    public static void syncDown() throws Exception {
        waitFor(() -> !cSyncService.isSyncActive());
        cSyncService.syncForce(cGlobal.getCurrentContext());
        waitFor(() -> !cSyncService.isSyncActive());
    }

    /** Idles the main looper until the condition holds (worker threads run meanwhile). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
