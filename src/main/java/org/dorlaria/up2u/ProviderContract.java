/*
 * Holds the names shared with the provider: its authority, the two table URIs, and the column
 * names for card and item rows. ITEMNUM and _ID name the same "_id" column.
 */
package org.dorlaria.up2u;

import android.net.Uri;

public class ProviderContract {
    public static final String AUTHORITY = "com.example.sampleuser.nfcreadwrite.PageProvider";

    /**
     * The last path segment must equal the table name registered in PageProvider's uriMatcher, or
     * the provider throws "Unknown URI".
     */
    public static final Uri ITEM_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/item_table");
    public static final Uri CARD_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/card_table");

    public static final String _ID = "_id";
    public static final String CARDID = "cardId";
    public static final String IUSERID = "uid";
    public static final String PIN = "pin";
    public static final String VALUE = "value";

    public static final String ITEMNUM = "_id";
    public static final String ITEMNAME = "itemName";
    public static final String ITEMAMOUNT = "itemAmount";
    public static final String ITEMUNIT = "itemUnit";

    public static final String TRANSACTIONNUMBER = "transactionNum";
    public static final String VOUCHERTOPUPNUMBER = "voucherTopUpNum";
}
