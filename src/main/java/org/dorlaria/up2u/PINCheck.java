/*
 * Asks for a PIN and compares it with the pin column of the first card_table row, read through the
 * content provider. On a match it opens SellerView and closes itself. Otherwise it shows a toast
 * and stays open for another try.
 */
package org.dorlaria.up2u;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PINCheck extends AppCompatActivity {
    EditText etPin;
    Button submit;
    Boolean fromWrite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincheck);

        etPin = findViewById(R.id.password);
        submit = findViewById(R.id.submitPassword);

        submit.setOnClickListener(mSubmitListener);

        Bundle extras = getIntent().getExtras();
        // A missing "fromWrite" key gives false.
        if(extras != null)
            fromWrite = extras.getBoolean("fromWrite");
    }

    View.OnClickListener mSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(checkPIN()){
                Intent intent;
                intent = new Intent(getApplicationContext(), SellerView.class);
                startActivity(intent);
                // Finishing removes the PIN screen, so going back from SellerView does not return
                // here.
                finish();
            }
            else
                Toast.makeText(getApplicationContext(), "Incorrect PIN", Toast.LENGTH_SHORT).show();
        }
    };

    private boolean checkPIN() {
        String enteredPin = etPin.getText().toString();
        Integer dbPin = null;

        String[] mProjection =
                {
                        ProviderContract.CARDID,
                        ProviderContract.PIN,
                        ProviderContract.VALUE
                };

        Cursor mCursor = getContentResolver().query(ProviderContract.CARD_TABLE_URI, mProjection, null, null, null);

        // Only the first row is read. With a null cursor or no rows, dbPin stays null and every
        // entry is rejected.
        if (mCursor != null && mCursor.moveToFirst()) {
           dbPin = mCursor.getInt(mCursor.getColumnIndex(ProviderContract.PIN));
        }

        if (mCursor != null) {
            mCursor.close();
        }

        // Compares as text against the stored int. For a stored 1234, "1234" matches but "01234"
        // does not.
        return dbPin != null && enteredPin.equals(dbPin.toString());
    }
}
