/*
 * Runs the seller's checkout screen for one beneficiary card. onCreate loads the item allowances
 * from the item provider and the card record from the card provider, looks up the beneficiary,
 * fills the header views and links the tabs to the view pager. NFC foreground dispatch is switched
 * on in onResume and off in onPause, so a discovered tag comes back to this same activity through
 * onNewIntent. The two checkout methods work out the new balances, a transaction INSERT string and
 * the card bytes from CardMapper, then show a confirmation dialog. That dialog hands the bytes,
 * SQL and card id to the Checkout activity.
 */
package org.dorlaria.up2u;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SellerView extends AppCompatActivity {

    TextView beneficiaryName, refNo, gender, height;
    ImageView beneImg;

    RecyclerView list;
    Button checkout;
    private cDatabase db;

    NfcAdapter nfcAdapter;
    Tag myTag;

    PendingIntent pendingIntent;
    IntentFilter[] writeTagFilters;
    boolean writeMode;


    TabLayout tabLayout;
    TabItem tabValue, tabCom;
    ViewPager viewPager;
    PageAdapter pageAdapter;

    /**
     * Filled once in onCreate, in provider row order. checkoutBtn reads it by position alongside
     * listCom, so index i in both lists must name the same item.
     */
    private List<ItemEntry<String,Integer>> itemMap = new ArrayList<>();
    /**
     * First set from the item row named "Value", then overwritten by the card row's value column
     * when a card row exists. checkoutValueBtn subtracts the purchase total from it.
     */
    int value = 0;
    /**
     * Copied from the first card row and left at 0 when there is none. trans + 1 is passed to
     * CardMapper as the next transaction number.
     */
    int trans, vouch, pin;
    int cardID;
    boolean pinOK;

    CardType cardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_view);

        cardType = new CardType();

        list = findViewById(R.id.newListItem);
        beneficiaryName = findViewById(R.id.beneficiaryName);
        gender = findViewById(R.id.gender);
        height = findViewById(R.id.height);
        refNo = findViewById(R.id.referenceNo);
        checkout = findViewById(R.id.checkoutButton);
        beneImg = findViewById(R.id.beneImg);


        tabLayout = findViewById(R.id.tabLayout);
        tabValue = findViewById(R.id.tabValue);
        tabCom = findViewById(R.id.tabCom);
        viewPager = findViewById(R.id.viewPager);

        // Shared database handle that both beneficiary lookups and the checkout queries go through
        // with getRecord.
        db = cGlobal.cdb;

        pinOK = false;

        // Item details must load before card details so that the card's own value replaces the
        // item "Value" amount. For example, an item Value of 200 and a card value of 150 leave
        // value at 150.
        retrieveItemDetails();
        retrieveCardDetails();


        // The tab count sets how many pages the adapter offers, so each tab has one page.
        pageAdapter = new PageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pageAdapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Together with the tab listener above, this keeps both widgets in step: selecting a tab
        // moves the pager, and swiping the pager selects the tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // NFC
        nfcAdapter= NfcAdapter.getDefaultAdapter(this);
        // finish() only asks for the activity to close, so the lines after this block still run in
        // this call.
        if(nfcAdapter==null)
        {
            Toast.makeText(this,"This device doesn't support NFC.",Toast.LENGTH_LONG).show();
            finish();
        }
        // SINGLE_TOP makes a tag intent reach this running instance through onNewIntent rather
        // than start a new copy.
        pendingIntent= PendingIntent.getActivity(this,0, new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
        // Catches every tag discovery; the null tech list passed later in WriteModeOn adds no
        // further narrowing.
        IntentFilter tagDetected= new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        writeTagFilters= new IntentFilter[] {tagDetected};
    }

    /**
     * Appends one entry for each row of the item table, keeping duplicates. Calling this again
     * would append the rows a second time.
     */
    public void retrieveItemDetails() {
        String[] projection = new String[] { "_id", "itemName", "itemAmount" };
        Cursor cItem =  getContentResolver().query(
                ProviderContract.ITEM_TABLE_URI, projection, null, null, null);
        // moveToFirst fails on an empty cursor, which leaves itemMap empty and value unchanged.
        if (cItem != null && cItem.moveToFirst()) {
            for (int i = 0; i < cItem.getCount(); i++) {
                if (cItem.getString(cItem.getColumnIndex("itemName")).equals("Value"))
                {
                    value = cItem.getInt(cItem.getColumnIndex("itemAmount"));
                }
                itemMap.add(new ItemEntry(cItem.getString(cItem.getColumnIndex("itemName")),
                        cItem.getInt(cItem.getColumnIndex("itemAmount"))));
                cItem.moveToNext();
            }
        }
        if (cItem != null) cItem.close();
    }


    //Retrieve card details
    public void retrieveCardDetails()
    {
        // Read from card provider
        String[] projection = new String[] { "cardId", "pin", "value", "transactionNum", "voucherTopUpNum" };
        // Only the first card row is read. Without one, the card fields keep their default 0 and
        // the lookup below runs with card number 0.
        Cursor cCard = getContentResolver().query(ProviderContract.CARD_TABLE_URI, projection, null, null, null);
        if (cCard != null && cCard.moveToFirst()) {
            cardID = cCard.getInt(cCard.getColumnIndex("cardId"));
            pin = cCard.getInt(cCard.getColumnIndex("pin"));
            value = cCard.getInt(cCard.getColumnIndex("value"));
            trans = cCard.getInt(cCard.getColumnIndex("transactionNum"));
            vouch = cCard.getInt(cCard.getColumnIndex("voucherTopUpNum"));
            Log.d("CardDetails", "Card trans#: " + trans + " Card vouch#: " + vouch);
        }
        if (cCard != null) cCard.close();

        //Look up beneficiary by "tblCard.cCardNo"
        String sqlPP = "SELECT tblPerson.pID, tblPerson.pName, tblPerson.pGender, tblPerson.pHeight, tblPerson.pMainPhoto, tblHousehold.bReferenceNo FROM" +
                " ((tblCard INNER JOIN tblHousehold ON tblCard.cHID=tblHousehold.bID) INNER JOIN tblPerson ON tblCard.cPID=tblPerson.pID)" +
                " WHERE cCardNo = '" + cardID + "';";
        // The query joins the card to its household and to its person. An empty map means no
        // match, and the header views then keep their layout text.
        HashMap<String, String> personData = db.getRecord(sqlPP);
        if (personData.size() > 0) {
            beneficiaryName.setText(personData.get("pName"));
            refNo.setText(personData.get("bReferenceNo"));
            gender.setText(personData.get("pGender"));
            height.setText(personData.get("pHeight"));

            // The photo is looked up by person id, with the bundled icon as the fallback when none
            // is returned.
            Bitmap bm = cUtils.getBeneMainPhoto(personData.get("pID"), this);

            if (bm != null) beneImg.setImageBitmap(bm);
            else beneImg.setImageResource(R.drawable.planicon_64);

        }
    }


    // For NFC
    private void WriteModeOn(){
        writeMode=true;
        // Foreground dispatch gives this activity priority for tag intents while it is in the
        // foreground.
        nfcAdapter.enableForegroundDispatch(this,pendingIntent, writeTagFilters,null);
    }
    private void WriteModeOff(){
        writeMode=false;
        nfcAdapter.disableForegroundDispatch(this);
    }


    @Override
    public void onPause(){
        super.onPause();
        // Dispatch has to be turned off before the activity leaves the foreground; onResume turns
        // it back on.
        WriteModeOff();
    }



    @Override
    public void onResume(){
        super.onResume();
        WriteModeOn();
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent instead of the one that started the
        // activity.
        setIntent(intent);
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())){
            // Keeps only the most recent tag; each new discovery replaces it.
            myTag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
    }


    // Prepare card data and the transaction record, then show the checkout dialog
    public void checkoutBtn(View view, List<Integer> listCom, int listSize) {
        List<ItemEntry<String, Integer>> listItems = new ArrayList<>();
        List<ItemEntry> printItems = new ArrayList<>();
        StringBuilder sall = new StringBuilder();
        int amount = 0;
        int saving;

        // listSize bounds the loop, so it must not exceed the size of itemMap or of listCom.
        for (int i = 0; i < listSize; i++) {
            String itemName = itemMap.get(i).getName();
            // Matched case-insensitively. The value entry supplies the amount passed to CardMapper
            // and holds its place in listItems as "value", which CardMapper skips, so the items
            // after it keep their card positions.
            if (itemName.toLowerCase().equals("value")) {
                amount = itemMap.get(i).getAmount();
                listItems.add(new ItemEntry("value", 0));

            } else {
                Log.d("SellerView List", "List item " + i);
                // listCom holds the quantity sold for the item at the same index in itemMap.
                int itemSale = listCom.get(i);
                int remain = itemMap.get(i).getAmount();
                // The balance written to the card is the stored amount minus the amount sold; for
                // example, 10 stored and 3 sold gives 7.
                saving = remain - itemSale;

                // Transaction contents
                sall.append(itemName).append("\t").append(itemSale).append("\n");
                Log.d("Saving", "item: " + itemName + " amount left:" + saving + " original amount:" + remain +
                        " purchased amount:" + itemSale);

                // Retrieve the unit for the item
                String sqlItem = "SELECT gUnits FROM tblGoods WHERE gName = '" + itemName.replace("'", "''") + "'";
                HashMap<String, String> items = db.getRecord(sqlItem);

                listItems.add(new ItemEntry(itemName, saving));

                // Only items actually sold are listed in the dialog, while listItems keeps every
                // item so that all balances are written back.
                if (itemSale > 0) {

                    printItems.add(new ItemEntry(itemName, itemSale, items.get("gUnits")));
                }

            }
        }


        // Looks up the trader whose person id matches the stored login preference.
        String sqlTrader = "SELECT tID FROM tblTrader WHERE tPID = " + cGlobal.getPref("loginPID");
        HashMap<String, String> trader = db.getRecord(sqlTrader);

        // The INSERT is only built here, not run; Checkout receives it as text.
        // DATETIME('now','localtime') is evaluated by SQLite when the statement finally runs.
        String stSql = "INSERT INTO rptTransactions (trCardNo, trTimeStamp, trContents, trTID, trMachineID) VALUES " +
                "('" + cardID + "',DATETIME('now', 'localtime'), '" + sall.toString().replace("'", "''") + "', '" + trader.get("tID") + "', '" + cGlobal.getInstallationUUID() + "');";

        // amount is the Value entry's stored amount, or 0 if listSize stopped before that entry.
        CardMapper cm = new CardMapper(listItems, trans + 1, vouch, cardID, amount, pin);
        cm.sortDataToCard(false);
        // The card bytes are taken after sortDataToCard, the same order that checkoutValueBtn
        // uses.
        showCheckoutListDialog(printItems, cm.getBytes(), stSql);

    }


    public void checkoutValueBtn(List<ValueItem> listValueCom, int amount) {
        List<ItemEntry<String,Integer>> listItems = new ArrayList<>();
        List<ItemEntry> printItems = new ArrayList<>();
        StringBuilder sall = new StringBuilder();
        int saving = 0;
        // The new card value is the current value minus the purchase total; for example, 500 − 120
        // = 380, which is passed to CardMapper as the amount.
        saving = value - amount;
        Log.d("SellerView List", "Saving value: " + saving);
        for (int i = 0; i < itemMap.size(); i++) {

            Log.d("SellerView List", "List item " + i);
            // Each goods balance is written back unchanged and each line records 0 sold.
            int itemSale = 0; // a value sale sells no goods

            String itemName = itemMap.get(i).getName();
            int remain = itemMap.get(i).getAmount();
            int itemAmount = remain - itemSale;

            // Transaction contents
            sall.append(itemName).append("\t").append(itemSale).append("\n");
            Log.d("Saving", "item: " + itemName + " amount left:" + itemAmount + " original amount:" + remain +
                    " purchased amount:" + itemSale);

            listItems.add(new ItemEntry(itemName, itemAmount));

        }

        // Value transaction contents
        StringBuilder sallValues = new StringBuilder();
        // Entries with a null item are left out. Each other entry becomes item, unit, quantity and
        // price separated by tabs.
        for (ValueItem v : listValueCom) {
            if (v.item != null) {
                sallValues.append(v.item).append("\t").append(v.unit).append("\t").append(v.quantity).append("\t").append(v.price).append("\n");
            }
        }


        String sqlTrader = "SELECT tID FROM tblTrader WHERE tPID = " + cGlobal.getPref("loginPID");
        HashMap<String, String> trader = db.getRecord(sqlTrader);

        // The purchase total is stored in vtTotalValue alongside the itemised value lines.
        String stSql = "INSERT INTO rptValueTransactions (vtCardNo, vtTimeStamp, vtContents, vtTotalValue, vtTID, vtMachineID) VALUES " +
                "('" + cardID + "',DATETIME('now', 'localtime'), '" + sallValues.toString().replace("'", "''") + "', '" + amount + "' , '" + trader.get("tID") +
                "', '" + cGlobal.getInstallationUUID() + "');";

        Log.d("SellerView", "sql: " + stSql);


        CardMapper cm = new CardMapper(listItems, trans + 1, vouch, cardID, saving, pin);
        cm.sortDataToCard(false);
        showCheckoutValueListDialog(listValueCom, cm.getBytes(), stSql);



    }


    /**
     * Shows the sold items for confirmation. Cancel only dismisses the dialog, so nothing is
     * written and no activity starts; Proceed hands everything the card write needs to Checkout.
     */
    public void showCheckoutListDialog(final List<ItemEntry> items, final byte[][] cardByte, final String sql) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.checkout_list_dialog);

        Log.d("SellerView", "PrintItems size: " + items.size());
        RecyclerView recyclerView = dialog.findViewById(R.id.checkoutList);
        CheckoutDialogListAdapter adapter = new CheckoutDialogListAdapter(items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        Button proceedBtn = dialog.findViewById(R.id.proceedBtn);
        Button cancelBtn = dialog.findViewById(R.id.cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SellerView.this, Checkout.class);
                Bundle bundle = new Bundle();
                // A byte[][] is an array and therefore Serializable, so it travels in the bundle
                // as a single extra.
                bundle.putSerializable("cardData", cardByte);
                bundle.putString("sql", sql);
                bundle.putInt("cardID", cardID);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        dialog.show();
    }



    /**
     * Works like showCheckoutListDialog but lists the value line items through the value adapter;
     * the extras are the same.
     */
    public void showCheckoutValueListDialog(final List<ValueItem> items, final byte[][] cardByte, final String sql) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.checkout_list_dialog);

        Log.d("SellerView", "PrintItems size: " + items.size());
        RecyclerView recyclerView = dialog.findViewById(R.id.checkoutList);
        CheckoutDialogValueListAdapter adapter = new CheckoutDialogValueListAdapter(items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        Button proceedBtn = dialog.findViewById(R.id.proceedBtn);
        Button cancelBtn = dialog.findViewById(R.id.cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SellerView.this, Checkout.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("cardData", cardByte);
                bundle.putString("sql", sql);
                bundle.putInt("cardID", cardID);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        dialog.show();

    }

    /**
     * Returns the activity's own list, not a copy, so any change a caller makes alters what the
     * checkout methods read.
     */
    public List<ItemEntry<String,Integer>> getItemMap()
    {
        return itemMap;
    }

    /**
     * Returns the card's value when a card row was read, otherwise the item "Value" amount, and 0
     * if neither was found.
     */
    public int getValueOnCard()
    {
        return value;
    }
}
