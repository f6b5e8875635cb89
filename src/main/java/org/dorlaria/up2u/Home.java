/*
 * Shows the main menu and wires each of its six buttons to start one activity. The first screen of
 * the sell flow is PINCheck, not the sell screen itself.
 */
package org.dorlaria.up2u;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The menu after login: one button for each screen.
 */
public class Home extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        opens(R.id.bnCardDetails, CardDetails.class);
        opens(R.id.bnAddVouchers, AddVouchers.class);
        opens(R.id.bnAttendance, AttendActivity.class);
        // Selling starts at the PIN check.
        opens(R.id.bnSell, PINCheck.class);
        opens(R.id.bnHouseholds, HouseholdListActivity.class);
        opens(R.id.bnSyncStatus, SyncStatusActivity.class);
    }

    /**
     * Each tap starts a fresh activity with no extras, and Home stays on the back stack below it.
     */
    private void opens(int iButton, final Class<?> screen) {
        findViewById(iButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, screen));
            }
        });
    }
}
