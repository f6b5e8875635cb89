/*
 * Final step of a sale: a seller confirms with a PIN, then the customer's card is tapped and the
 * prepared pages and SQL are committed. The starting Intent supplies cardID, the 12 encrypted
 * pages and an SQL statement. Foreground dispatch, on from resume to pause, routes tag intents
 * through onNewIntent to readFromIntent. Once submit has accepted the PIN and the toggle is
 * checked, a card whose ID matches cardID gets the pages written and the SQL run, after which Home
 * opens.
 */
package org.dorlaria.up2u;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import lib.cga.cCryptoUtils;

public class Checkout extends AppCompatActivity {

    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    IntentFilter writeTagFilters[];
    boolean writeMode;
    Tag myTag;
    byte[][] cardData;
    ToggleButton checkoutReady;
    EditText pinEntry;
    Button submit;
    TextView checkoutTitle;
    cDatabase db;
    String sql;
    int cardID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        checkoutReady = findViewById(R.id.checkoutReady);
        pinEntry = findViewById(R.id.passwordSeller);
        submit = findViewById(R.id.submitPasswordSeller);
        checkoutTitle = findViewById(R.id.checkoutTitle);
        db = cGlobal.cdb;


        // Without extras, cardID stays 0 and cardData null.
        Bundle bConfirm = getIntent().getExtras();
        if(bConfirm != null)
        {
            cardID = bConfirm.getInt("cardID");
            cardData = (byte[][]) bConfirm.getSerializable("cardData");
            sql = bConfirm.getString("sql");
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        }

        readFromIntent(getIntent());

        // SINGLE_TOP makes a tag that arrives while this screen is on top come back through
        // onNewIntent instead of a new instance.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        writeTagFilters = new IntentFilter[]{tagDetected};
    }



    private void readFromIntent(Intent intent)
    {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
        {
            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // Tags are ignored until the toggle is checked, and the toggle only shows after submit
            // accepts the PIN.
            if(checkoutReady.isChecked())
            {
                MifareUltralight mifare = MifareUltralight.get(myTag);
                if(mifare!=null)
                {
                    // Reads the first four bytes of the tag ID as a big-endian int to compare with
                    // cardID.
                    int id = ByteBuffer.wrap(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)).getInt();
                    // write runs only for the matching card; a match whose write fails falls
                    // through to the communication error, not the wrong-card message.
                    if (id == cardID && write(mifare))
                    {
                        startActivity(new Intent(Checkout.this, Home.class));
                        finish();
                    }
                    else if (id == cardID)
                    {
                        Toast.makeText(this, "Error communicating with card", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(this, "Wrong card presented!", Toast.LENGTH_SHORT).show();
                    }
                }
                // Unchecks the toggle after every Ultralight attempt, so a retry needs the toggle
                // pressed again.
                checkoutReady.toggle();
            }
            myTag = null;
        }
    }


    /**
     * Returns true only when all 12 pages are written and the SQL has run; if any page write
     * throws, the SQL is not run.
     */
    private boolean write(MifareUltralight mUltralight)
    {

        if (mUltralight != null)
        {
            try
            {
                mUltralight.connect();

                // card data starts at user page 4
                for (int i = 4; i < 16; i++)
                {
                    // Page i takes cardData[i - 4], so pages 4–15 receive the twelve 4-byte rows
                    // in order.
                    mUltralight.writePage(i, cardData[i - 4]);
                }
                Log.d("Checkout", "Writing sql: "+sql);
                // The database change follows the card writes, so it only happens once the card
                // holds the new data.
                db.execute(sql);
                Log.d("Write", "Card successfully written!");
                Toast.makeText(this, "Card written successfully!", Toast.LENGTH_SHORT).show();
                return true;
            }
            catch (IOException e)
            {
                Log.e("Card", "Error communicating with card: " + e.toString());
            } finally
            {
                try
                {
                    // Closing in finally releases the connection whether the writes succeed or
                    // fail.
                    mUltralight.close();
                }
                catch (IOException e)
                {
                    Log.e("Card", "Error closing communication with card: " + e.toString());
                }
            }
        }
        return false;
    }


    public void submit(View view)
    {
        // check SellerPIN
        if (checkPIN())
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            submit.setVisibility(View.INVISIBLE);
            pinEntry.setVisibility(View.INVISIBLE);
            checkoutReady.setVisibility(View.VISIBLE);
            checkoutTitle.setText("Present UP2U to complete transaction");
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Incorrect PIN", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * True only when a non-empty PIN matches the bcrypt hash stored in tblTrader for the logged-in
     * id and that trader's tActive is "1".
     */
    private boolean checkPIN()
    {
        boolean bPinCorrect = false;
        String sPin = pinEntry.getText().toString();
        //  check seller PIN
        int intLoginPid = cGlobal.getPref("loginPID",-1);
        Log.d("checkPIN", "LoginPID: "+ intLoginPid);
        // With no stored loginPID (-1) the lookup is skipped and the PIN is rejected.
        if (intLoginPid >= 0)
        {
            String query = "SELECT tPIN, tActive FROM tblTrader WHERE tPID = '" + intLoginPid + "';";
            HashMap<String,String> map = db.getRecord(query);
            if (map.size() > 0 && sPin.isEmpty() == false)
            {
                String tPIN = map.get("tPIN");
                cCryptoUtils cga = new cCryptoUtils(cPwd.getSaltForBcrypt());
                Log.d("Checkout", "tActive: "+map.get("tActive"));
                if (cga.CheckBCRYPTHash(sPin, tPIN) && map.get("tActive").equals("1"))
                {
                    bPinCorrect = true;
                    Log.d("PIN", "PIN correct!");
                }
            }
        }

        return bPinCorrect;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        readFromIntent(intent);
        // readFromIntent clears myTag at its end, so for a TAG_DISCOVERED intent this leaves myTag
        // holding the latest tag.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
        {
            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        WriteModeOff();
    }

    @Override
    public void onResume() {
        super.onResume();
        WriteModeOn();
    }


    private void WriteModeOn()
    {
        writeMode = true;
        // writeTagFilters limits dispatch to TAG_DISCOVERED intents while this screen is in the
        // foreground.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, writeTagFilters, null);
    }

    private void WriteModeOff()
    {
        writeMode = false;
        nfcAdapter.disableForegroundDispatch(this);
    }

}
