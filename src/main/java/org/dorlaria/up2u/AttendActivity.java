/*
 * Records attendance when a MIFARE Ultralight NFC card is read while the read toggle is on. The
 * card's pages 4 to 15 are saved through cUtils.saveCardAndCheck, and the tag ID becomes a card
 * number used to look up the linked household, person and card rows. When both household and card
 * are active, checkInOut adds a check-in or check-out row to rptCheckInOut, alternating against
 * the household's latest row, and the screen shows the name, skill and photo. Tags arrive through
 * the launching intent in onCreate or through foreground dispatch, which is enabled in onResume
 * and disabled in onPause, so new tags reach onNewIntent on this same instance.
 */
package org.dorlaria.up2u;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AttendActivity extends AppCompatActivity {

    public static final String TAG = "AttendActivity";
    /**
     * The first four bytes of the tag ID, read big-endian as a signed int; for example ID bytes 04
     * A1 B2 C3 give 0x04A1B2C3 = 77705923, and a first byte of 0x80 or more gives a negative
     * number.
     */
    int cardID;
    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    /**
     * Set alongside enabling and disabling foreground dispatch, so it mirrors whether this
     * activity is receiving tags.
     */
    boolean writeMode;
    /**
     * Holds the tag from the latest NFC intent; readFromIntent clears it when done, and
     * onNewIntent sets it again afterwards for TAG_DISCOVERED intents.
     */
    Tag myTag;
    Context context;
    TextView tvRate, tvCheck, tvTimeStamp;
    ImageView beneImg;
    TextView errorMsg;
    CardView beneDetails;
    IntentFilter[] writeTagFilters;
    ToggleButton toggleRead;
    TextView beneficiaryName;
    int vouch, trans;
    /**
     * Shared database handle taken from cGlobal rather than opened here.
     */
    cDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attend);
        toggleRead = findViewById(R.id.toggleButton);
        errorMsg = findViewById(R.id.errorMsg);
        beneficiaryName = findViewById(R.id.nameTV);
        tvRate = findViewById(R.id.rateTV);
        tvCheck = findViewById(R.id.checkTV);
        tvTimeStamp = findViewById(R.id.timeTV);
        beneImg = findViewById(R.id.beneImg);
        beneDetails = findViewById(R.id.checkCard);
        context = this;

        //initialize the database connection
        db = cGlobal.cdb;

        // set up nfc
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // finish() only requests the close; the rest of onCreate still runs after the toast.
        if (nfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        }

        // is this being opened from tapping a nfc tag?
        Intent oldIntent = getIntent();
        // Handles the case where a tag tap launched the activity; the toggle state here is
        // whatever the layout starts with.
        readFromIntent(oldIntent);

        // this is what happens when a nfc tag is first dtected when an
        // Activity is in foreground
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        // Only plain TAG_DISCOVERED intents with the default category are dispatched while
        // resumed; WriteModeOn passes this array with no tech lists.
        writeTagFilters = new IntentFilter[] {tagDetected};
    }

    /**
     * Acts only on the three NFC discovery actions, so a normal launch intent falls through
     * without touching the UI.
     */
    private void readFromIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            //make the beneficiary's card visible to show details  if the card is valid

            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // With the toggle off, the tag is ignored apart from a toast.
            if (toggleRead.isChecked()) {
                errorMsg.setVisibility(View.GONE);
                beneDetails.setVisibility(View.VISIBLE);

                // MifareUltralight.get returns null for tags without that technology; the reader
                // object is still built, but it is only used inside the non-null branch.
                MifareUltralight mifare = MifareUltralight.get(myTag);
                ReadCardData readCard = new ReadCardData(mifare);

                //  CREATE AN ARRAY TO STORE PAGES 4-15 OF THE CARD
                //  BECAUSE THESE CARRY INFORMATION ABOUT THE CARD CONTENT
                byte[][] pages = new byte[12][4];

                if (mifare != null) {
                    readCard.readPages();

                    //now calculate the cardID from bytes 0-3.
                    byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                    // ByteBuffer wraps the ID in big-endian order, and getInt takes only the first
                    // four bytes.
                    ByteBuffer wrapper = ByteBuffer.wrap(uid);
                    cardID = wrapper.getInt();

                    //  NOW ADD THE CONTENT TO THE OBJECT BY
                    //  ADDING EACH PAGE TO INDIVIDUAL CELLS
                    //  IN THE ARRAY pages[][]
                    int endpage = 12;
                    for (int i = 0; i < endpage; i++) {
                        // Index i maps to card page i + 4, so i = 0 reads page 4 and i = 11 reads
                        // page 15.
                        pages[i] = readCard.getPageBytes(i + 4);  //get pages[] starting from page 4
                    }

                    //SAVE THE CONTENT TO THE DATABASE
                    //  ONLY DO IF SOMETHING WAS ACTUALLY READ
                    boolean cardSaved = false;
                    boolean beneOK = false;
                    // On a false result, the message shown to the user comes from
                    // cUtils.readReturn in the else branch.
                    cardSaved = cUtils.saveCardAndCheck(this, pages, uid);
                    if (cardSaved) {
                        Log.d(TAG, "Card data saved");
                        //Get the beneficiary and card record for this cardID
                        String sSQL = "SELECT tblPerson.pID, tblHousehold.bID, tblHousehold.bSkill, " +
                                "tblHousehold.bHouseholdName, " +
                                "tblPerson.pName, " +
                                "tblPerson.pGender, " +
                                "tblPerson.pHeight, " +
                                "tblPerson.pMainPhoto, " +
                                "tblHousehold.bReferenceNo, " +
                                "tblHousehold.bActive, " +
                                "tblCard.cActive  " +
                                " FROM ((" +
                                "tblCard INNER JOIN tblHousehold ON tblCard.cHID=tblHousehold.bID)  " +
                                " INNER JOIN tblPerson ON tblCard.cPID=tblPerson.pID) " +
                                "WHERE cCardNo = '" + String.valueOf(cardID) + "';";
                        // The card row is matched on cCardNo as the decimal text of cardID and
                        // joined to its household through cHID and to its person through cPID;
                        // getRecord returns column-name-to-value pairs, and an empty map means no
                        // match.
                        HashMap<String,String> resultSQL = db.getRecord(sSQL);
                        // When no row matches, no branch runs and the details card stays visible
                        // as it was set above.
                        if (resultSQL.size() > 0) {
                            //proceed only if the beneficiary is active
                            if (resultSQL.get("bActive").equals("1")) {
                                //proceed only if the card is active
                                if (resultSQL.get("cActive").equals("1")) {
                                    Log.d(TAG, "record found");
                                    beneOK = true;
                                } else {
                                    beneDetails.setVisibility(View.GONE);
                                    errorMsg.setText("This Card has been blocked");
                                    errorMsg.setVisibility(View.VISIBLE);
                                    beneOK = false;
                                }
                            } else {
                                beneDetails.setVisibility(View.GONE);
                                errorMsg.setText("This Beneficiary has been blocked");
                                errorMsg.setVisibility(View.VISIBLE);
                                beneOK = false;
                            }
                            // show the beneficiary details section
                            if (beneOK) {
                                String bID = resultSQL.get("bID");
                                //save checkin checkout details
                                checkInOut(bID);

                                beneficiaryName.setText(resultSQL.get("bHouseholdName") + ", " + resultSQL.get("pName"));
                                // show the beneficiary Payment Rate when it is defined
                                String PaymentRate;
                                // A null skill shows a fixed label instead of an empty rate.
                                if (resultSQL.get("bSkill") == null)
                                    PaymentRate = "Unknown Skill Level";
                                else
                                    PaymentRate = resultSQL.get("bSkill");
                                tvRate.setText(PaymentRate);

                                // get the profile picture
                                Bitmap bm = cUtils.getBeneMainPhoto(resultSQL.get("pID"), this);
                                if (bm != null)
                                    beneImg.setImageBitmap(bm);
                                else
                                    beneImg.setImageResource(R.drawable.planicon_64);
                            }
                        }
                    } else {
                        beneDetails.setVisibility(View.GONE);
                        errorMsg.setText(cUtils.readReturn);
                        errorMsg.setVisibility(View.VISIBLE);
                    }
                }
                // The toggle was checked to get here, so this switches reading off after every
                // tag, including non-Ultralight tags; the next card needs the toggle turned on
                // again.
                toggleRead.toggle();

            } else
                Toast.makeText(context, "Read is OFF", Toast.LENGTH_SHORT).show();
            myTag = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest tag intent; readFromIntent clears myTag at
        // its end, so it is captured again afterwards.
        setIntent(intent);
        readFromIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch must be stopped before the activity leaves the foreground.
        WriteModeOff();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch can only be enabled while resumed, so it is turned on again on every
        // resume.
        WriteModeOn();
    }
    /******************************************************************************
     **********************************Enable Write********************************
     ******************************************************************************/
    private void WriteModeOn() {
        writeMode = true;
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, writeTagFilters, null);
    }
    /******************************************************************************
     **********************************Disable Write*******************************
     ******************************************************************************/
    private void WriteModeOff() {
        writeMode = false;
        nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Returns a new list holding the gUnits values from tblGoods.
     */
    public ArrayList<String> getUnits() {
        ArrayList<String> units = db.getStringArray("SELECT gUnits FROM tblGoods");
        return new ArrayList<String>(units);
    }

    /**
     * Alternates attendance for a household: the first row returned for chBID, ordered newest
     * first, decides the new row, so a missing row or chCheckIn of "0" gives a check-in (1, 0) and
     * anything else gives a check-out (0, 1). Each row also stores this installation's UUID and
     * the logged-in person from the "loginPID" preference.
     */
    private void checkInOut(String beneficiary) {
        boolean checkedIn = false;

        // get last checkinout timestamp for thsi beneficiary
        // if empty or check out value=1 then create check in
        //  otherwise create check out
        String sSQL = "Select * from rptCheckInOut where chBID = " + beneficiary + " order by chTimeStamp DESC" ;
        Log.d("AttendActivity", "Querying: " + sSQL);
        HashMap<String, String> resultChInOut = db.getRecord(sSQL);
        Log.d("AttendActivity", "Record size: " + resultChInOut.size());
        if (resultChInOut != null) {
            String chInValue = resultChInOut.get("chCheckIn");
            if (chInValue != null)
                checkedIn = !chInValue.equals("0");
        }
        // all set to create new record
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (checkedIn) {
            sSQL = "INSERT INTO rptCheckInOut (chTimeStamp, chCheckIn, chCheckOut, chMachineID, chPID, chBID" +
                    ") VALUES ('"  + sdf.format(new Date()) + "', " + 0 + ", " + 1  + ", '" + cGlobal.getInstallationUUID() +  "', '" + cGlobal.getPref("loginPID") + "', '" + beneficiary + "')";
            Log.d("AttendActivity", "Saving Check out: " + sSQL);
            db.execute(sSQL);
            tvCheck.setText("Checked Out!");
            //compute the time since the last check in
            long diff = 1;
            Date d1 = null;   // end time
            Date d2 = null;   // start time
            try {
                d1 = Calendar.getInstance().getTime();
                // The start time is the timestamp of the check-in row found above.
                d2 = sdf.parse(resultChInOut.get("chTimeStamp"));
                diff = d1.getTime() - d2.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // For example, 9,000,000 ms gives 2 hours with 1,800,000 ms left over, which gives 30
            // minutes.
            long diffHours = diff / (60 * 60 * 1000);
            diff = diff % (60 * 60 * 1000);
            long diffMinutes = diff / (60 * 1000);
            // By this point diff holds only the remainder after whole hours.
            Log.d(TAG, "diff = " + diff + "\thours = " + diffHours + " minutes: " + diffMinutes);
            tvTimeStamp.setText(String.format("Hours: %d  Minutes: %d", diffHours, diffMinutes));
        }
        else {
            sSQL = "INSERT INTO rptCheckInOut (chTimeStamp, chCheckIn, chCheckOut, chMachineID, chPID, chBID" +
                    ") VALUES ('"  + sdf.format(new Date()) + "', " + 1 + ", " + 0  + ", '" + cGlobal.getInstallationUUID() +  "', '" + cGlobal.getPref("loginPID") + "', '" + beneficiary + "')";
            Log.d("AttendActivity", "Saving Check in: " + sSQL);
            db.execute(sSQL);
            tvCheck.setText("Checked In!");
            // A check-in shows the current time instead of a duration.
            tvTimeStamp.setText(sdf.format(new Date()));
        }
    }
}
