/*
 * Activity that takes an NFC tag while the read toggle is on, reads pages 4 to 15 of a MIFARE
 * Ultralight card, records what it holds, and writes vouchers from the database back onto the
 * card. Tags reach readFromIntent from onCreate and onNewIntent; it calls saveData, which fills
 * the shared fields trans, vouch, value, pin and items, and then write or writeInitial turn those
 * fields into card bytes through CardMapper. saveData must run before write, because write reuses
 * those fields. Foreground dispatch is switched on in onResume and off in onPause, so tags are
 * only taken while the screen is in front.
 */
package org.dorlaria.up2u;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddVouchers extends AppCompatActivity {
    // Initialization of Variables
    NfcAdapter nfcAdapter;
    /**
     * Reopens this same activity for a discovered tag; SINGLE_TOP sends the tag to onNewIntent
     * instead of starting a new instance.
     */
    PendingIntent pendingIntent;
    IntentFilter[] writeTagFilters;
    Tag myTag;
    /**
     * Taken from the first four bytes of the tag ID, read big-endian; used both as the card number
     * in SQL and as the ID written back to the card.
     */
    Integer cardID;

    /**
     * Transaction count read from byte 0 of the first page; it is written back unchanged by write.
     */
    int trans;
    /**
     * Highest voucher sequence already on the card, 0 to 255; new voucher sequences are compared
     * against it.
     */
    int vouch;
    /**
     * Money value on the card; write adds voucher money to it, and a reset sets it to 0.
     */
    int value;
    int pin;

    Boolean moneyValue;

    ToggleButton toggleRead,toggleReset;
    TextView result;
    String resultText;
    TextView tvStatus;
    boolean writeMode;

    private cDatabase db;


    /**
     * Item slots as read from the card; each slot index is the card location that gCardLoc refers
     * to, so write can add amounts in place.
     */
    private List<ItemEntry<String, Integer>> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vouchers);
        toggleRead = findViewById(R.id.toggleReadVouchers);
        toggleReset = findViewById(R.id.toggleReset);
        result = findViewById(R.id.result);
        tvStatus = findViewById(R.id.tvStatus);

        // Only admin users see the running status log; statusReport still writes to it when it is
        // hidden.
        if(cGlobal.getPref("admin").equals("1")) {
            tvStatus.setVisibility(View.VISIBLE);
        } else {
            tvStatus.setVisibility(View.GONE);

        }
        db = cGlobal.cdb;
        items = new ArrayList<ItemEntry<String,Integer>>();


        //Check for if users device supports NFC or not
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Handles the intent that started the activity, in case a tag launched it.
        this.readFromIntent(getIntent());
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Only ACTION_TAG_DISCOVERED is dispatched while in front, so the TECH and NDEF checks in
        // readFromIntent apply only to a launching intent.
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        writeTagFilters = new IntentFilter[]{tagDetected};
    }

    private void readFromIntent(Intent intent) {
        try {

            String action = intent.getAction();
            Log.d("AddVouchers", "Into Intent");
            statusReport("Card read notification received");
            // Any other action, such as the launcher's MAIN, is only logged.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (toggleRead.isChecked()) { //If Read toggle is pressed

                    statusReport("Read enabled: check card type");
                    //Initialization of MifareUltralight Card & Reader Class
                    MifareUltralight mifareUlTag = MifareUltralight.get(myTag);
                    ReadCardData cardData = new ReadCardData(mifareUlTag);
                    // Twelve 4-byte pages, matching card pages 4 to 15.
                    byte[][] pageRead = new byte[12][4];
                    if (mifareUlTag != null) {

                        statusReport("Card is Mifare, data read ok");
                        //Reads Data from card
                        cardData.readPages();
                        byte[] extra = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                        // Throws if the ID has fewer than four bytes; the outer catch then reports
                        // the error in the result text.
                        cardID = ByteBuffer.wrap(extra).getInt();
                        statusReport("Card ID=" + cardID.toString());
                        resultText = "No vouchers to collect";

                        //Gets data in individual elements
                        for (int i = 0; i < 12; i++) {
                            pageRead[i] = cardData.getPageBytes(i + 4);
                        }
                        // save data and see if card was already initialised
                        boolean bCardSaved = saveData(pageRead, extra);
                        if (bCardSaved) {
                            statusReport("Card read saved ok");

                            // Picks vouchers for this card's holder that are not yet on the card
                            // and whose start date has passed; each row comes back as
                            // tab-separated vSeq, vID, vType.
                            String sSQL = "SELECT vSeq, vID, vType FROM tblCard INNER JOIN tblVoucher ON tblCard.cHID = tblVoucher.vBID WHERE cCardNo = '" + cardID.toString() + "' AND vOnCard = 0 AND vStartDate <= " + cUtils.getQuotedISOTimeStampUTC() + ";";

                            ArrayList<String> Items = db.getStringArray(sSQL);
                            resultText = "All vouchers already on card";
                            Integer iresults = Items.size();
                            if (toggleReset.isChecked()) {
                                resultText = "Card reset";
                                // A sequence of -1 with a null type is the signal write uses for a
                                // reset.
                                write(mifareUlTag, -1, null);
                            } else if (iresults > 0) {
                                statusReport((iresults.toString() + " active vouchers found in db"));
                                int iVSeqs[] = new int[Items.size()];
                                int iVTIDs[] = new int[Items.size()];
                                for (int i = 0; i < Items.size(); i++) {
                                    String sVoucherLine;
                                    sVoucherLine = Items.get(i);
                                    String[] sSplit = sVoucherLine.split("\t");
                                    iVSeqs[i] = Integer.parseInt(sSplit[0]);
                                    iVTIDs[i] = Integer.parseInt(sSplit[2]);
                                }
                                statusReport(String.format("Card already has vouchers up to  %d", vouch));
                                for (int i = 0; i < iVSeqs.length; i++) {
                                    // Sequences are compared modulo 256 because the card holds one
                                    // byte; for example vSeq 259 becomes 3.
                                    Integer vSeq = (iVSeqs[i] % 256);
                                    int iCheck = (vSeq - vouch);
                                    Log.d("AddVouchers", "sequenceOnCard: " + vSeq + " difference: " + iCheck + " vouch: " + vouch);
                                    // Window test, e.g. vouch 10: vSeq 15 gives 5 and is written,
                                    // vSeq 10 gives 0 and vSeq 200 gives 190, both ignored; vouch
                                    // 250 and vSeq 3 give -247, taken as a wrap past 255 and
                                    // written.
                                    if ((iCheck < 100 && iCheck > 0) // greater than card but < +100
                                            || (iCheck < -156) // rolled over
                                    ) {
                                        statusReport("Add voucher seq " + vSeq.toString());
                                        resultText = "Vouchers added to card!";
                                        // Each write sends the whole item list and value, which
                                        // grow with every voucher, so the last write leaves all
                                        // added vouchers on the card.
                                        write(mifareUlTag, vSeq, iVTIDs[i]);
                                        statusReport("voucher seq " + vSeq.toString() + " written");
                                    } else {
                                        statusReport("Ignore seq " + vSeq.toString());
                                        Log.i("AddVouchers", "readFromIntent: voucher outside of sequence window");
                                    }
                                }
                                statusReport("All vouchers checked");
                            }
                        } else {
                            // failed save because either data not correct, or card not initialised
                            statusReport("No voucher data found for card ID");
                            // does card match field in data
                            Integer iCardHID = db.getScalarInt("SELECT cHID FROM tblCard WHERE cCardNo = " + Integer.toString(cardID));
                            // A matching card row means the card is registered but its data could
                            // not be read, so it is given starting contents.
                            if (iCardHID > 0) {
                                statusReport("Card is registered: initialsing..");
                                CardType cardTypeData = new CardType();
                                String[] initialData = cardTypeData.getItems();
                                items.clear();
                                for (int i = 0; i < initialData.length; i++) {
                                    // Every item starts at amount 0 in the slot order CardType
                                    // gives.
                                    items.add(new ItemEntry<>(initialData[i], 0));
                                }

                                resultText = "Card initialized, please present card again to check for vouchers";
                                writeInitial(mifareUlTag);
                            } else {
                                statusReport("Card is not registered");
                                resultText = "Saving card data failed, please restart and present card again to check for vouchers";
                            }
                        }

                        result.setText(resultText);
                    }
                    // Switches reading off after each card, so the user must turn it on again
                    // before the next card.
                    toggleRead.toggle();
                } else {
                    statusReport("Card detected but read is OFF.");
                    Toast.makeText(this, "Read is OFF", Toast.LENGTH_SHORT).show();
                }
                // Cleared after every tag so the tag is not reused.
                myTag = null;
            } else {
                statusReport("ignore notification: not one we need " + action);
            }
        } catch (Exception error) {
            result.setText("An error occurred checking vouchers," + error.getMessage());
            statusReport("Error " + error.getMessage());
        }
    }

    /**
     * Reads the card pages through CardMapper and, on success, stores them in the content provider
     * and in the rptCardReads table, returning true; returns false without writing anything if the
     * bytes cannot be mapped.
     */
    private boolean saveData(byte[][] pageRead, byte[] extra) {
        //Delete previous Data
        getContentResolver().delete(ProviderContract.ITEM_TABLE_URI, null, null);
        getContentResolver().delete(ProviderContract.CARD_TABLE_URI, null, null);
        CardMapper cardMapper = new CardMapper(pageRead, ByteBuffer.wrap(extra).getInt());
        if (cardMapper.sortDataFromCard()) {
            byte[][] hexByte = cardMapper.getBytes();
            // Masking turns the signed byte into 0 to 255, e.g. byte -6 becomes 250.
            trans = hexByte[0][0] & 0xFF;
            vouch = hexByte[0][1] & 0xFF;
            value = cardMapper.getValue();
            pin = cardMapper.getPin();
            // Save Data
            ContentValues vendDataCard = new ContentValues();
            vendDataCard.put("cardId", ByteBuffer.wrap(extra).getInt());
            vendDataCard.put("transactionNum", trans);
            vendDataCard.put("voucherTopUpNum", vouch);
            vendDataCard.put("value", value);
            vendDataCard.put("pin", pin);
            getContentResolver().insert(ProviderContract.CARD_TABLE_URI, vendDataCard);
            items = cardMapper.getItems();
            ContentValues vendDataItem = new ContentValues();
            // One ContentValues is reused; each pass overwrites the same two keys before inserting
            // a new row.
            for (int i = 0; i < items.size(); i++) {
                Log.d("AddVoucher", "item: " + items.get(i).getName() + " amount: " + String.valueOf(items.get(i).getAmount()));
                vendDataItem.put("itemName", items.get(i).getName());
                vendDataItem.put("itemAmount", items.get(i).getAmount());
                getContentResolver().insert(ProviderContract.ITEM_TABLE_URI, vendDataItem);
            }

            // Save item contents for report table
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                sb.append(items.get(i).getName());
                sb.append("\t");
                sb.append(items.get(i).getAmount());
                sb.append("\n");
            }

            // Save item listing, transactions etc. for web report
            String sSQL = "SELECT tID FROM tblTrader WHERE tPID = " + cGlobal.getPref("loginPID");
            // Finds the trader row for the logged-in user so the read is logged against that
            // trader.
            HashMap<String, String> trow = db.getRecord(sSQL);

            String sTrans =
                    "INSERT INTO rptCardReads (crCardNo, crTimeStamp, crContents, crTID, crMachineID, crVoucher )"
                            + " VALUES ("
                            + "'" + String.format("%d", ByteBuffer.wrap(extra).getInt()) + "'"
                            + ", DATETIME('now', 'localtime')"
                            + ", " + DatabaseUtils.sqlEscapeString(sb.toString())
                            + ", '" + trow.get("tID")
                            + "', '" + cGlobal.getInstallationUUID()
                            + "'," + String.format("%d", vouch) + ");";
            db.execute(sTrans);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds new card contents from items, value and the fields saved by saveData and writes them
     * to pages 4 to 15. A sequence of -1 with a null type resets every named slot to 0; otherwise
     * the voucher type's goods are added to their slots, and the sequence is stored as the card's
     * new voucher number.
     */
    private void write(MifareUltralight mifareUlTag, int quadBitSequence, Integer vTypeID) {
        if (quadBitSequence == -1 && vTypeID == null) {
            // a reset instruction
            statusReport("Starting reset");
            CardType cardTypeData = new CardType();
            String[] initialData = cardTypeData.getItems();
            value = 0;
            for (int i = 0; i < initialData.length; i++) {
                // skip unused slots
                if (initialData[i] != null) {
                    // add to items array at preferred location
                    if (i >= items.size()) {
                        statusReport("Setting " + initialData[i] + " to 0");
                        items.add(new ItemEntry<>(initialData[i], 0));
                    } else {
                        statusReport("Adding " + initialData[i] + " as 0");
                        items.set(i, new ItemEntry<>(initialData[i], 0));
                    }
                }
            }
            // write to card
            CardMapper cardMapper = new CardMapper(items, trans, quadBitSequence, cardID, value, pin);
            cardMapper.sortDataToCard(true);
            byte[][] hexByte = cardMapper.getBytes();
            if (mifareUlTag != null) {
                try {
                    mifareUlTag.connect();
                    // Card pages 4 to 15 hold the data; each writePage sends one 4-byte row, so
                    // row i-4 goes to page i.
                    for (int i = 4; i < 16; i++) {
                        mifareUlTag.writePage(i, hexByte[i - 4]);
                    }
                    Log.d("AddVouchers", "Card successfully written!");
                    Toast.makeText(this, "Card written successfully!", Toast.LENGTH_SHORT).show(); // Write Successful
                } catch (IOException error) {
                    Log.e("AddVouchers", "Error communicating with card: " + error.toString());
                    Toast.makeText(this, "Error communicating with card", Toast.LENGTH_SHORT).show(); // Card Removed or Not Present
                    resultText = "Error communicating with card";
                } finally {
                    try {
                        mifareUlTag.close();
                    } catch (IOException ex) {
                        Log.e("AddVouchers", "Error closing communication with card: " + ex.toString());
                    }
                }
            }
        } else {
            // it maps to items from the voucher
            statusReport("Reading voucher contents for type " + vTypeID.toString());
            // Each row comes back as tab-separated name, quantity and card slot.
            String sSQL = "SELECT gName, vtgQty, gCardLoc FROM tblVoucherTypeGoods INNER JOIN tblGoods ON tblVoucherTypeGoods.vtgGID = tblGoods.gID WHERE vtgVTID = " + vTypeID.toString() + ";";
            ArrayList<String> Items = db.getStringArray(sSQL);
            if (Items.size() > 0) {
                String itemDescrip[] = new String[Items.size()];
                int itemCount[] = new int[Items.size()];
                int itemLoc[] = new int[Items.size()];

                statusReport("Number of items in voucher: " + Items.size());
                for (int i = 0; i < Items.size(); i++) {
                    String sThisItem = Items.get(i);
                    String[] sSplit = sThisItem.split("\t");
                    itemDescrip[i] = sSplit[0];
                    itemCount[i] = Integer.parseInt(sSplit[1]);
                    itemLoc[i] = Integer.parseInt(sSplit[2]);
                    // The item named "value", in any case, is money: its quantity goes to the
                    // value field and its slot stays 0.
                    if (itemDescrip[i].toLowerCase().equals("value")) {
                        // money
                        value = value + itemCount[i];
                        items.set(itemLoc[i], new ItemEntry<>(itemDescrip[i], 0));
                    } else {
                        // goods
                        items.set(itemLoc[i], new ItemEntry<>(itemDescrip[i], items.get(itemLoc[i]).getAmount() + itemCount[i]));
                    }
                    statusReport("Adding " + itemCount[i] + " " + itemDescrip[i] + " to items array at location " + itemLoc[i]);
                }

                // write to card
                CardMapper cardMapper = new CardMapper(items, trans, quadBitSequence, cardID, value, pin);
                cardMapper.sortDataToCard(true);
                byte[][] hexByte = cardMapper.getBytes();
                if (mifareUlTag != null) {
                    try {
                        mifareUlTag.connect();
                        for (int i = 4; i < 16; i++) {
                            mifareUlTag.writePage(i, hexByte[i - 4]);
                        }
                        Log.d("AddVouchers", "Card successfully written!");
                        Toast.makeText(this, "Card written successfully!", Toast.LENGTH_SHORT).show(); // Write Successful
                    } catch (IOException error) {
                        Log.e("AddVouchers", "Error communicating with card: " + error.toString());
                        Toast.makeText(this, "Error communicating with card", Toast.LENGTH_SHORT).show(); // Card Removed or Not Present
                        resultText = "Error communicating with card";
                    } finally {
                        try {
                            mifareUlTag.close();
                        } catch (IOException ex) {
                            Log.e("AddVouchers", "Error closing communication with card: " + ex.toString());
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Card write failed, cannot find vocuher details in database!", Toast.LENGTH_SHORT).show(); // Voucher details missing
            }
        }

    }

    /**
     * Writes starting contents to a card that is registered but unreadable: items as filled by
     * readFromIntent, with transaction and voucher numbers of 1, value 0 and PIN 1234.
     */
    private void writeInitial(MifareUltralight mifareUlTag) {
        CardMapper cardMapper = new CardMapper(items, 1, 1, cardID, 0, 1234);
        // A false result from sortDataToCard means no bytes are available, so nothing is written.
        if (cardMapper.sortDataToCard(true)) {
            byte[][] hexByte = cardMapper.getBytes();
            if (mifareUlTag != null) {
                try {
                    mifareUlTag.connect();
                    for (int i = 4; i < 16; i++) {
                        mifareUlTag.writePage(i, hexByte[i - 4]);
                    }
                    Log.d("Write", "Card successfully written!");
                    Toast.makeText(this, "Card written successfully!", Toast.LENGTH_SHORT).show(); // Write Successful
                } catch (IOException error) {
                    Log.e("Card", "Error communicating with card: " + error.toString());
                    Toast.makeText(this, "Error communicating with card", Toast.LENGTH_SHORT).show(); // Card Removed or Not Present
                    resultText = "Error communicating with card";
                } finally {
                    try {
                        mifareUlTag.close();
                    } catch (IOException ex) {
                        Log.e("Card", "Error closing communication with card: " + ex.toString());
                    }
                }
            }
        } else {
            Toast.makeText(this, "Encryption Unsuccessful!", Toast.LENGTH_SHORT).show(); // Encryption Failed
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        WriteModeOff();
    }

    //Sets up pending intent on resuming
    @Override
    public void onResume() {
        super.onResume();
        WriteModeOn();
    }

    private void WriteModeOn() {
        writeMode = true;
        // Sends tags matching writeTagFilters to this activity through pendingIntent while it is
        // resumed.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, writeTagFilters, null);
    }

    private void WriteModeOff() {
        writeMode = false;
        // Must be called before the activity leaves the foreground, which is why it sits in
        // onPause.
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns the latest tag intent.
        setIntent(intent);
        readFromIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            // readFromIntent has already cleared myTag, so this stores the tag again after
            // handling.
            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
    }


    /**
     * Adds a timestamped line to the top of the status view and logs it; runOnUiThread lets this
     * be called from any thread.
     */
    private void statusReport(String sMsg) {
        // write the message to the tvStatus element
        // add a timestamp
        // keep only last rows of text
        Log.d("AddVouchers", sMsg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String scurrent = tvStatus.getText().toString();
                // Over 500 characters, the text is cut at the first newline at or after index 400,
                // dropping the oldest lines at the bottom; with no newline there, nothing is cut.
                if (scurrent.length() > 500) {
                    int breakPos = scurrent.indexOf("\n",400);
                    if (breakPos > 0) {
                        scurrent = scurrent.substring(0,breakPos);
                    }
                }
                String stitle = cUtils.localHHMMTimestamp() + ": " + sMsg;
                tvStatus.setText(stitle + "\n" + scurrent);
            }
        });
    }
}
