/*
 * Checks that each Home button starts its own screen, on a freshly reset app.
 */
package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        TestSupport.resetApp();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Buttons and screens are parallel arrays matched by index; note that Sell leads to
        // PINCheck rather than to a selling screen.
        int[] buttons = {R.id.bnCardDetails, R.id.bnAddVouchers, R.id.bnAttendance, R.id.bnSell, R.id.bnHouseholds, R.id.bnSyncStatus};
        Class<?>[] screens = {CardDetails.class, AddVouchers.class, AttendActivity.class, PINCheck.class,
                HouseholdListActivity.class, SyncStatusActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
