/*
 * Shows the household list to admin users only, and sends other users to Home. It builds a
 * HouseholdAdapter, which reads the database as soon as it is constructed, and registers itself as
 * the adapter's click listener. It re-filters the list on each change to the search box. Tapping a
 * household, or the add button, opens HouseholdViewActivity with "HID" set to the household's bID
 * or to "NEW".
 */
package org.dorlaria.up2u;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HouseholdListActivity extends AppCompatActivity implements HouseholdAdapter.ItemClickListener {
    private RecyclerView rvList;
    private HouseholdAdapter hhAdapter;
    private EditText etSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_household_list);

        // The "admin" preference is written as 1 or 0 at login. Any other value sends the user
        // Home and finishes this activity. The return skips building the list.
        if (!cGlobal.getPref("admin").equals("1")) {
            homeButton(null);
            finish();
            return;
        }
        
        rvList = findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        // The constructor runs both database queries on the UI thread before the list is attached.
        hhAdapter = new HouseholdAdapter(this);
        hhAdapter.setClickListener(this);

        rvList.setAdapter(hhAdapter);

        etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change filters again with the whole current text, never just the part that
                // changed.
                hhAdapter.getFilter().filter(s.toString());
            }
        });

        rvList.requestFocus();
        
    }

    @Override
    public void onItemClick(String selectedHousehold) {
        Intent intent = new Intent(this, HouseholdViewActivity.class);
        intent.putExtra("HID", selectedHousehold);
        startActivity(intent);
    }

    public void addHouseholdButton(View view) {
        Intent intent = new Intent(this, HouseholdViewActivity.class);
        // "NEW" asks the view screen for a new household. This is the same marker the adapter
        // gives to pending new-household rows.
        intent.putExtra("HID", "NEW");
        startActivity(intent);
    }



    public void homeButton(View view) {
        Intent intent = new Intent(this, Home.class);
        startActivity(intent);
    }
}
