package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLoginFormAndVersion() throws Exception {
        MainActivity a = TestSupport.launch().get();
        TestSupport.waitFor(() -> a.findViewById(R.id.butLogin).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginName).getVisibility());
        assertEquals("1.18 (18) ", ((TextView) a.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(GPSService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(cGlobal.getInstallationUUID().length() > 0);
    }
}
