/*
 * Shows the holder and contents of a MIFARE Ultralight NFC card read while the read toggle is on.
 * Pages 4 to 15 are saved through cUtils.saveCardReadToDatabase, and the tag ID becomes a card
 * number used to look up the linked household, person and card rows. When both household and card
 * are active, the screen shows reference number, gender, height, the value held in cUtils.value, a
 * photo and the item list from ProviderContract.ITEM_TABLE_URI. Progress steps are prepended to a
 * status log by writeStatus, and any exception during a read is caught and shown there. Foreground
 * dispatch is enabled in onResume and disabled in onPause, so tags read while this screen is in
 * front arrive through onNewIntent.
 */
package org.dorlaria.up2u;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class CardDetails extends AppCompatActivity {

    /**
     * The first four bytes of the tag ID as a big-endian signed int; it keeps the previous read's
     * value, or 0, until a new ID is read.
     */
    int cardID;
    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    boolean writeMode;
    /**
     * Holds the tag from the latest NFC intent; readFromIntent clears it when done, and
     * onNewIntent sets it again afterwards.
     */
    Tag myTag;
    TextView beneficiaryName;
    /**
     * Its adapter owns a cursor that is closed when replaced in populateList and in onDestroy.
     */
    ListView itemList;
    TextView refNo, gender, height, valueTV, tvStatus;
    TableRow trHeight;
    ToggleButton toggleRead;
    TextView blankTitle, cardNumber;
    ImageView personImg;
    IntentFilter[] writeTagFilters;
    private cDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_details);
        db = cGlobal.cdb;
        toggleRead = findViewById(R.id.toggleReadDetails);
        refNo = findViewById(R.id.refNo);
        gender = findViewById(R.id.gender);
        height = findViewById(R.id.height);
        trHeight = findViewById(R.id.trheight);
        beneficiaryName = findViewById(R.id.name);
        blankTitle = findViewById(R.id.blankTitle);
        cardNumber = findViewById(R.id.cardNumber);
        itemList = findViewById(R.id.itemDetailsList);
        personImg = findViewById(R.id.beneficiaryPhoto);
        valueTV = findViewById(R.id.valueTV);
        tvStatus = findViewById(R.id.tvStatus);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // finish() only requests the close; the rest of onCreate still runs.
        if (nfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        }

        Intent oldIntent = getIntent();
        // is this being opened from tapping a nfc tag?
        readFromIntent(oldIntent);

        // this is what happens when a nfc tag is first dtected when an
        // Activity is in foreground
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        // Only TAG_DISCOVERED intents with the default category are dispatched while resumed.
        writeTagFilters = new IntentFilter[] {tagDetected};
    }

    private void readFromIntent(Intent intent) {
        String action = intent.getAction();
        // The status log is made visible for every intent, including non-NFC launches.
        tvStatus.setVisibility(View.VISIBLE);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (toggleRead.isChecked()) {
                // Any exception in the read shows its message in the status log, together with
                // cardID, which may still be the previous card's number.
                try {
                    writeStatus("Card detected");
                    // Returns null for tags without Ultralight support, and the non-null check
                    // below then skips the whole read.
                    MifareUltralight mifare = MifareUltralight.get(myTag);
                    ReadCardData readCard = new ReadCardData(mifare);

                    //  CREATE AN ARRAY TO STORE PAGES 4-15 OF THE CARD
                    //  BECAUSE THESE CARRY INFORMATION ABOUT THE CARD CONTENT
                    byte[][] pages = new byte[12][4];


                    if (mifare != null) {
                        writeStatus("Card detected: is MIFARE");
                        readCard.readPages();

                        //now calculate the cardID from bytes 0-3.
                        byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                        ByteBuffer wrapper = ByteBuffer.wrap(uid);
                        // ByteBuffer reads big-endian, so ID bytes 04 A1 B2 C3 give 77705923.
                        cardID = wrapper.getInt();
                        writeStatus("Card detected: ID is " + cardID);

                        //  NOW ADD THE CONTENT TO THE OBJECT BY
                        //  ADDING EACH PAGE TO INDIVIDUAL CELLS
                        //  IN THE ARRAY pages[][]
                        int endpage = 12;
                        for (int i = 0; i < endpage; i++) {
                            // Index i maps to card page i + 4, so i = 11 reads page 15.
                            pages[i] = readCard.getPageBytes(i + 4);  //get pages[] starting from page 4
                        }

                        //  HIDE THE DETAIL CONTROLS UNTIL THE NEW DATA IS SHOWN
                        setCardDetailsControlsInvisible();
                        tvStatus.setVisibility(View.VISIBLE);

                        //SAVE THE CONTENT TO THE DATABASE
                        //  ONLY DO IF SOMETHING WAS ACTUALLY READ
                        boolean cardSaved = false;
                        boolean beneOK = false;
                        writeStatus("Record card data to database");
                        // The value shown later comes from the static cUtils.value, read only
                        // after this call has run.
                        cardSaved = cUtils.saveCardReadToDatabase(this, pages, uid);
                        if (cardSaved) {
                            Log.d("CardDetails", "Card data saved");
                            writeStatus("Read card & new voucher data");
                            //Get the beneficiary and card record for this cardID
                            String sSQL = "SELECT tblPerson.pName, " +
                                    "tblPerson.pID, " +
                                    "tblPerson.pGender, " +
                                    "tblPerson.pHeight, " +
                                    "tblPerson.pMainPhoto, " +
                                    "tblHousehold.bReferenceNo, " +
                                    "tblHousehold.bActive, " +
                                    "tblCard.cActive, " +
                                    "tblHousehold.bHouseholdName" +
                                    " FROM ((" +
                                    "tblCard INNER JOIN tblHousehold ON tblCard.cHID=tblHousehold.bID) " +
                                    "INNER JOIN tblPerson ON tblCard.cPID=tblPerson.pID) " +
                                    "WHERE cCardNo = '" + String.valueOf(cardID) + "';";
                            HashMap<String, String> resultSQL = db.getRecord(sSQL);
                            // An empty map means no card row matched.
                            if (resultSQL.size() > 0) {
                                //proceed only if the beneficiary is active
                                if (resultSQL.get("bActive").equals("1")) {
                                    //proceed only if the card is active
                                    if (resultSQL.get("cActive").equals("1")) {
                                        Log.d("CardDetails", "record found");
                                        writeStatus("Beneficiary & card status are ok");
                                        beneOK = true;
                                    } else {
                                        // Replaces the default not-found title set while clearing
                                        // the views.
                                        blankTitle.setText("This Card has been blocked");
                                        blankTitle.setVisibility(View.VISIBLE);
                                        writeStatus("Card blocked");
                                        beneOK = false;
                                    }
                                } else {
                                    blankTitle.setText("This Beneficiary has been blocked");
                                    blankTitle.setVisibility(View.VISIBLE);
                                    writeStatus("Beneficiary blocked");
                                    beneOK = false;
                                }
                            }
                            else {
                                Log.d("CardDetails", "record not found");
                                writeStatus("Card details not found");
                                // The title still holds "Card details not found" from
                                // setCardDetailsControlsInvisible, so it is only made visible
                                // here.
                                blankTitle.setVisibility(View.VISIBLE);
                                cardNumber.setText(String.valueOf(cardID));
                                cardNumber.setVisibility(View.VISIBLE);
                            }
                            // show the beneficiary details section
                            if (beneOK) {
                                beneficiaryName.setText(resultSQL.get("bHouseholdName") + ", " + resultSQL.get("pName"));
                                refNo.setText(resultSQL.get("bReferenceNo"));
                                gender.setText(resultSQL.get("pGender"));
                                String bheight = resultSQL.get("pHeight");
                                // The height row is hidden for null, empty or "0": "0" hides it,
                                // while "172" shows it.
                                if ((bheight == null) || (bheight.length() == 0) || (bheight.equals("0"))) {
                                    writeStatus("No height info: hide row");
                                    trHeight.setVisibility(View.GONE);
                                } else {
                                    trHeight.setVisibility(View.VISIBLE);
                                    height.setText(bheight);
                                }
                                // show the amount on the card
                                valueTV.setText(String.valueOf(cUtils.value));
                                // get the profile picture
                                Integer pID = Integer.parseInt(resultSQL.get("pID"));
                                // Falls back to a not-found image when no bitmap is returned.
                                Bitmap bitmap = cUtils.getBeneMainPhoto(pID,this );
                                if (bitmap != null)
                                    personImg.setImageBitmap(bitmap);
                                else {
                                    writeStatus("No image found for bene " + pID.toString());
                                    personImg.setImageResource(R.drawable.person_not_found);
                                }
                                // show the beneficiary details section
                                TableLayout beneficiaryDetails = this.findViewById(R.id.cardDetailsTable);
                                beneficiaryDetails.setVisibility(View.VISIBLE);
                                personImg.setVisibility(View.VISIBLE);
                                // The list is filled before it is made visible.
                                populateList();
                                // The status log is hidden only after a fully successful display.
                                tvStatus.setVisibility(View.INVISIBLE);
                                itemList.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.d("CardDetails", "record not found");
                            writeStatus("Record card data to database:failed");
                            blankTitle.setVisibility(View.VISIBLE);
                            cardNumber.setText(String.valueOf(cardID));
                            cardNumber.setVisibility(View.VISIBLE);
                        }
                    }
                    // The toggle was checked to get here, so this turns reading off; an exception
                    // thrown earlier skips it and leaves reading on.
                    toggleRead.toggle();
                } catch (Exception ex) {
                    Log.e("CardDetails", "Exception", ex);
                    tvStatus.setVisibility(View.VISIBLE);
                    writeStatus("An error occurred reading the card:" + ex.getMessage());
                    blankTitle.setVisibility(View.VISIBLE);
                    cardNumber.setText(String.valueOf(cardID));
                    cardNumber.setVisibility(View.VISIBLE);
                }

            } else
                Toast.makeText(this, "Read is OFF", Toast.LENGTH_SHORT).show();
            myTag = null;
        }
    }
    /**
     * Prepends the newest message to the log, keeping the older text to its first 1024 characters:
     * with 1100 characters already shown, they are cut to 1024 and then "message\n" goes in front.
     */
    public void writeStatus(String message) {
        String msg = tvStatus.getText().toString();
        if (msg.length() > 1024)
            msg = msg.substring(0, 1024);
        msg = message + "\n" + msg;
        tvStatus.setText(msg);
    }
    public ArrayList<String> getUnits() {
        ArrayList<String> units = db.getStringArray("SELECT gUnits FROM tblGoods");
        return new ArrayList<String>(units);
    }

    /**
     * Shows the rows from ProviderContract.ITEM_TABLE_URI in the item list.
     */
    private void populateList() {
        // The column names map in order onto the view IDs in the row layout: itemName to name,
        // itemAmount to amount and itemUnit to unit.
        String[] columns = new String[]{"itemName", "itemAmount", "itemUnit"};
        int[] to = new int[]{R.id.name, R.id.amount, R.id.unit};
        // SimpleCursorAdapter requires an "_id" column, so it is included in the projection even
        // though it is never displayed.
        String[] projection = {"_id", "itemName", "itemAmount", "itemUnit",};
        Cursor cursor = getContentResolver().query(ProviderContract.ITEM_TABLE_URI, projection, null, null, null);

        // Flags 0 means the adapter does not watch for content changes, so the list is refreshed
        // by calling this method again.
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(CardDetails.this,
                R.layout.item_detail_list_layout,
                cursor,
                columns,
                to,
                0);

        //set the adapter to ListView, closing the previous read's cursor
        if (itemList.getAdapter() != null) ((SimpleCursorAdapter) itemList.getAdapter()).changeCursor(null);
        itemList.setAdapter(cursorAdapter);
    }

    /**
     * Hides every detail view, including the status log, and resets the title before new data is shown.
     */
    private void setCardDetailsControlsInvisible() {
        TableLayout beneficiaryDetails = this.findViewById(R.id.cardDetailsTable);
        beneficiaryDetails.setVisibility(View.INVISIBLE);
        ImageView photo = this.findViewById(R.id.beneficiaryPhoto);
        photo.setVisibility(View.INVISIBLE);
        itemList.setVisibility(View.INVISIBLE);
        blankTitle.setVisibility(View.INVISIBLE);
        // The not-found and save-failed branches only make the title visible, relying on this
        // text.
        blankTitle.setText("Card details not found");
        cardNumber.setVisibility(View.INVISIBLE);
        // Callers that want progress shown make the status log visible again after this call.
        tvStatus.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        WriteModeOff();
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the list's cursor before the activity is torn down.
        if (itemList.getAdapter() != null) ((SimpleCursorAdapter) itemList.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        WriteModeOn();
    }
    /******************************************************************************
     **********************************Enable Write********************************
     ******************************************************************************/
    private void WriteModeOn() {
        writeMode = true;
        // While enabled, tags matching writeTagFilters come to this activity instead of other
        // apps.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, writeTagFilters, null);
    }
    /******************************************************************************
     **********************************Disable Write*******************************
     ******************************************************************************/
    private void WriteModeOff() {
        writeMode = false;
        // Must be called before the activity leaves the foreground.
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; myTag is captured after readFromIntent because that
        // method clears it at the end.
        setIntent(intent);
        readFromIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
    }
}
