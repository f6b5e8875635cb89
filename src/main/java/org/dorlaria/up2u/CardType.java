/*
 * Loads goods from tblGoods and lays their names out by card location, giving the 40-slot name
 * array CardMapper uses and a name-to-location map.
 */
package org.dorlaria.up2u;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CardType
{
    private static final String TAG = "CardType";
    Context context;
    private String[] items;
    Map<String,Integer> itemsMap = new HashMap();

    private cDatabase db = cGlobal.cdb;

    public CardType()
    {
        // Each row comes back as a tab-separated string of name, card location and units.
        ArrayList<String> itemsArray = db.getStringArray("SELECT gName, gCardLoc, gUnits FROM tblGoods");
        if (itemsArray.size() > 0)
        {
            String[] sName;
            int[] sLocation;
            Log.d(TAG, "Goods.size: " + itemsArray.size());
            sName = new String[itemsArray.size()];
            sLocation = new int[itemsArray.size()];
            // Created only when rows exist, so an empty table leaves getItems returning null; each
            // gCardLoc must lie in 0–39.
            items = new String[40];
            for (int i = 0; i < itemsArray.size(); i++) {
                String[] tempSetOfItems = itemsArray.get(i).split("\t");
                sName[i] = tempSetOfItems[0];
                sLocation[i] = Integer.parseInt(tempSetOfItems[1]);
                // If two goods share a location, the later row's name stays.
                items[sLocation[i]] = sName[i];
                itemsMap.put(sName[i], sLocation[i]);
            }
        }

    }

    public String[] getItems()
    {
        return items;
    }

    public Map<String,Integer> getItemsMap()
    {
        return itemsMap;
    }

}
