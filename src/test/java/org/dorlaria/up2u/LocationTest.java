/*
 * Checks that the location service started by MainActivity saves each simulated fix to rptLocation
 * with the installation id, removes old rows on a later fix, and exposes the newest fix. startGps
 * takes the service intent queued during startup and runs it through create and startCommand. fix
 * pushes a Location through the shadowed LocationManager, then drains the main looper so listeners
 * have run before any assertion. The service must be started before the first fix, since it is
 * asserted inactive until a fix arrives and inactive again after destroy.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** Runs the location service that MainActivity's startup asked for. */
    static ServiceController<GPSService> startGps(MainActivity a) {
        // getNextStartedService removes the intent it returns from the queue, so a second call
        // here would see a different intent or null.
        Intent i = shadowOf(a).getNextStartedService();
        assertEquals(GPSService.class.getName(), i.getComponent().getClassName());
        // Flags 0 and start id 1 deliver the intent as a plain first start.
        return Robolectric.buildService(GPSService.class, i).create().startCommand(0, 1);
    }

    /** The phone gets a fix. */
    static void fix(String sProvider, double dLat, double dLong, long lTime) {
        Location loc = new Location(sProvider);
        loc.setLatitude(dLat);
        loc.setLongitude(dLong);
        loc.setTime(lTime);
        LocationManager lm = (LocationManager) cGlobal.getCurrentContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        // Draining the main looper makes the fix callbacks, and any work they post, run before the
        // caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesAreSavedAndTheLastKept() throws Exception {
        MainActivity a = TestSupport.startAndSync();
        ServiceController<GPSService> gps = startGps(a);
        // Starting the service alone does not make it active; only the first fix does.
        assertFalse(GPSService.isActive());
        fix(LocationManager.GPS_PROVIDER, 4.85, 31.58, 1700000000000L);
        assertTrue(GPSService.isActive());
        HashMap<String, String> r = cGlobal.cdb.getRecord("SELECT * FROM rptLocation");
        // The four columns are joined into one string so a single assertion covers all of them;
        // the date column is written from the fix's millisecond time.
        assertEquals("4.85,31.58,gps,2023-11-14 22:13:20", r.get("gpsLat") + "," + r.get("gpsLong") + ","
                + r.get("gpsSource") + "," + r.get("gpsDateTime"));
        assertEquals(cGlobal.getInstallationUUID(), r.get("gpsMachineID"));
        // rows older than two months go; a later fix from the network becomes the last one
        cGlobal.cdb.execute("INSERT INTO rptLocation (gpsLat, gpsTimeStamp) VALUES (1, '2001-01-01 00:00:00')");
        // This fix is 600000 ms, or ten minutes, after the first and comes from the network
        // provider.
        fix(LocationManager.NETWORK_PROVIDER, 4.86, 31.59, 1700000600000L);
        // toString gives "[4.85, 4.86]" and the regex strips brackets and spaces; the row inserted
        // with gpsLat 1 is gone, and ordering by gpsLocalID keeps insertion order.
        assertEquals("4.85,4.86", cGlobal.cdb.getStringArray("SELECT gpsLat FROM rptLocation ORDER BY gpsLocalID").toString()
                .replaceAll("[\\[\\] ]", ""));
        assertEquals(4.86, GPSService.lastLocation().getLatitude(), 1e-9);
        assertEquals("network", GPSService.lastLocation().getProvider());
        // Destroying the service clears the active flag that the fixes set.
        gps.destroy();
        assertFalse(GPSService.isActive());
    }
}
