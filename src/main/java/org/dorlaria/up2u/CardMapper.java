/*
 * Converts between a card's item quantities, pin, value and two counters, and twelve 4-byte pages
 * encrypted with AES in CBC mode. The list-based constructor followed by sortDataToCard puts the
 * counters and check bytes in page 0, one quantity byte per item slot in pages 1–10, and pin and
 * value in page 11, then encrypts the pages in place; getBytes returns them. The page-based
 * constructor followed by sortDataFromCard decrypts in place, verifies the check bytes and
 * rebuilds the item list, value and pin. Both directions derive key and IV from the same int card
 * key, and item slots come from CardType.
 */
package org.dorlaria.up2u;

import android.util.Log;

import java.nio.ByteBuffer;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardMapper
{
    /**
     * When writing, an entry's list index x is its slot, stored at pages[x/4+1][x%4].
     */
    private List<ItemEntry<String,Integer>> items = new ArrayList();
    private int transactionNum;
    private int voucherTopUpNum;

    /**
     * Twelve pages of four bytes make 48 bytes, three 16-byte AES blocks; the array holds
     * plaintext or ciphertext depending on the last encrypt or decrypt.
     */
    private byte pages[][];

    /**
     * Seven bytes: the card key int big-endian in the first four, zeros after; used for the IV and
     * as input to key derivation.
     */
    private byte keyValue[];
    /**
     * Written to pages[0][2] and [0][3]; both sides are compared as bytes, so 200 becomes -56 on
     * each side and the test still matches.
     */
    private static final int check1 = 200;
    private static final int check2 = 100;
    private CardType itemFinder;
    /**
     * Item names indexed by card slot, taken from CardType; null entries are slots with no goods
     * assigned.
     */
    private String cardItems[];
    private int value;
    private int pin;

    private static final String ALGO = "AES/CBC/NoPadding";
    /**
     * Reason for the most recent decrypt failure, reset at each decrypt; static, so shared by
     * every instance.
     */
    public static String lastDecryptError = "";


    /**
     * Holds the values to be written; nothing is encoded until sortDataToCard runs.
     */
    CardMapper(List<ItemEntry<String,Integer>> items, int transactionNum, int voucherTopUpNum, int keyValue, int value, int pin)
    {
        //Create new card map
        this.items = items;
        // Reduced mod 256 because each counter is stored as one byte in page 0; e.g. 257 becomes
        // 1.
        this.transactionNum = transactionNum % 256;
        this.voucherTopUpNum = voucherTopUpNum % 256;
        pages = new byte[12][4];
        // e.g. 0x01020304 gives bytes 01 02 03 04 00 00 00.
        this.keyValue = ByteBuffer.allocate(7).putInt(keyValue).array();
        itemFinder = new CardType();
        cardItems = itemFinder.getItems();
        this.value = value;
        this.pin = pin;
    }


    /**
     * Wraps pages as read from a card; items starts empty and is filled by sortDataFromCard.
     */
    CardMapper(byte[][] pages, int keyValue)
    {
        //Card read in, map to eNums and values
        this.pages = pages;
        this.keyValue = ByteBuffer.allocate(7).putInt(keyValue).array();
        itemFinder = new CardType();
        cardItems = itemFinder.getItems();
        this.items = new ArrayList<>();
    }

    /**
     * Returns false, leaving items empty, when decryption throws or the check bytes differ.
     */
    public boolean sortDataFromCard()
    {
        if(decrypt())
        {
            // page 0 holds the counters and check bytes, page 11 holds pin and value
            transactionNum = pages[0][0] & 0xFF;
            voucherTopUpNum = pages[0][1] & 0xFF;

            for (int i = 0; i < cardItems.length; i++)
            {
                if (cardItems[i] != null)
                {
                    // Slot i is read from the same position sortDataToCard writes it, e.g. slot 5
                    // from pages[2][1]; masking with 0xFF gives 0–255 instead of a signed byte.
                    items.add(new ItemEntry(cardItems[i], pages[i / 4 + 1][i % 4] & 0xFF));
                    Log.d("pages", String.format("saving %d at position %d ", pages[i / 4 + 1][i % 4] & 0xFF, i));
                }
            }

            // Value is also appended as an item named "Value", which sortDataToCard skips and
            // ItemComparator places last.
            items.add(new ItemEntry("Value", cUtils.getValueFromBytes(pages[11][2], pages[11][3])));
            value = cUtils.getValueFromBytes(pages[11][2], pages[11][3]);
            // Pin and value each take two bytes of page 11, packed and unpacked by cUtils.
            pin = cUtils.getValueFromBytes(pages[11][0], pages[11][1]);
            return true;
        }
        Log.d("Decryption", "FAILED TO DECRYPT DATA");
        return false;
    }

    /**
     * With resetPages false the current pages are updated in place, so slots not named in items
     * keep their earlier bytes; always returns true.
     */
    public boolean sortDataToCard(Boolean resetPages)
    {
        if(resetPages)
        {
            //If reset pages, array is uninitialized, prepare array.
            pages = new byte[12][4];
            for (int i = 0; i < 12; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    pages[i][j] = (byte)0x00;
                }
            }

        }

        {
            // byteValue keeps the low 8 bits, matching the mod 256 done in the constructor.
            pages[0][0] = Integer.valueOf(transactionNum).byteValue();
            pages[0][1] = Integer.valueOf(voucherTopUpNum).byteValue();
            pages[0][2] = Integer.valueOf(check1).byteValue();
            pages[0][3] = Integer.valueOf(check2).byteValue();

            Log.d("AddVouchers", "items size: " + items.size());
            for (int x = 0; x < items.size(); x++)
            {

                Integer itemQuantity;
                String itemName;
                // An entry whose getters throw is treated as nameless and so left unwritten.
                try
                {
                    itemQuantity = items.get(x).getAmount();
                    itemName = items.get(x).getName();
                }
                catch (Exception e)
                {
                    itemQuantity = 0;
                    itemName = "";
                }


                // Null, empty and "value" (any case) entries are skipped but still use up their
                // index, so later entries keep their slots.
                if (itemName != null && !itemName.equals("") && !itemName.equalsIgnoreCase("value"))
                {
                    Log.d("AddVouchers", String.format("saving %d at position [%d][%d] ", itemQuantity, (x / 4) + 1,x % 4));
                    // Quantities are cut to one byte: 300 is stored as 44 and read back as 44.
                    pages[(x / 4)+1][x % 4] = itemQuantity.byteValue();
                }

            }

            byte pinBytes[] = cUtils.getBytesFromValue(pin);
            pages[11][0] = pinBytes[0];
            pages[11][1] = pinBytes[1];

            byte valueBytes[] = cUtils.getBytesFromValue(value);
            pages[11][2] = valueBytes[0];
            pages[11][3] = valueBytes[1];

            // Encryption runs last so pages ends up holding the ciphertext that goes to the card.
            encrypt();
        }
        return true;
    }

    /**
     * Encrypts the current pages in place without rebuilding them from the fields.
     */
    public void encryptByteArray()
    {
        encrypt();
    }


    /**
     * Decrypts pages in place and returns true only if decrypted page 0 carries both check bytes;
     * on a mismatch pages stay decrypted and lastDecryptError reports the bytes found.
     */
    private boolean decrypt()
    {
        byte[] ivBytes = new byte[16];
        // NoPadding needs whole 16-byte blocks; 12 pages of 4 bytes give exactly 48.
        byte[] values = new byte[48];
        Arrays.fill(ivBytes, (byte)0);
        lastDecryptError = "";
        Log.d("Decrypt", "pages[0][2]: "+pages[0][2]+" pages[0][3]: "+pages[0][3]);
        List<Byte> byteList = new ArrayList<Byte>();
        for (byte[] page : pages)
        {
            for (int i = 0; i < pages[i].length; i++)
            {
                byteList.add(page[i]);
            }
        }


        for (int i = 0; i < byteList.size(); i++) {
            values[i] = byteList.get(i);
        }

        try
        {
            SecretKeySpec secretKeySpec = generateKey();
            Cipher cipher = Cipher.getInstance(ALGO);
            // The IV is the seven key bytes followed by nine zeros, so each card key gives a fixed
            // IV; encrypt builds it the same way, so the two round-trip.
            System.arraycopy(keyValue, 0, ivBytes, 0, keyValue.length);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(values);




            for(int i = 0; i < 12; i++)
            {
                System.arraycopy(decrypted, 4*i, pages[i],0,4);
            }
            Log.d("Decrypt", "check1: "+Integer.valueOf(check1).byteValue() + " check2: "+Integer.valueOf(check2).byteValue());
            Log.d("Decrypt", "pages[0][2]: "+pages[0][2]+" pages[0][3]: "+pages[0][3]);
            // A wrong key yields unrelated bytes here, so matching check bytes show the key
            // fitted.
            if(pages[0][2] == Integer.valueOf(check1).byteValue() && pages[0][3] == Integer.valueOf(check2).byteValue())
            {
                return true;
            }
            else
            {
                lastDecryptError = "Card failed check digit checks 1="+  String.valueOf(pages[0][2]) + " 2=" +String.valueOf(pages[0][3]);
                return false;
            }
        }
        catch (Exception ex)
        {
            Log.e("Decrypt", "Error decrypting: " + ex.toString());
            lastDecryptError = "Failed to decrypt " + ex.getMessage();
            return false;
        }
    }


    /**
     * Mirror of decrypt: flattens pages, encrypts with the same key and IV, and copies the 48
     * result bytes back over pages.
     */
    private void encrypt()
    {
        byte[] ivBytes = new byte[16];
        byte[] values = new byte[48];

        Arrays.fill(ivBytes, (byte)0);


        List<Byte> byteList = new ArrayList<Byte>();
        Log.d("Encrypt", "pages[0][2]: "+pages[0][2]+" pages[0][3]: "+pages[0][3]);
        for (byte[] page : pages)
        {
            for (int i = 0; i < pages[i].length; i++)
            {
                byteList.add(page[i]);
            }
        }



        for (int i = 0; i < byteList.size(); i++)
        {
            values[i] = byteList.get(i);
        }

        try
        {
            SecretKeySpec secretKeySpec = generateKey();
            Cipher cipher = Cipher.getInstance(ALGO);
            System.arraycopy(keyValue, 0, ivBytes, 0, keyValue.length);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            values = cipher.doFinal(values);
        }
        catch (Exception ex)
        {
            Log.e("Encrypt", "Error encrypting: " + ex.toString());
        }

        Log.d("Encrypt", "check1: "+Integer.valueOf(check1).byteValue() + " check2: "+Integer.valueOf(check2).byteValue());
        Log.d("Encrypt", "pages[0][2]: "+pages[0][2]+" pages[0][3]: "+pages[0][3]);
        for(int i = 0; i < 12; i++)
        {
            System.arraycopy(values, 4*i, pages[i],0,4);
        }
    }

    private SecretKeySpec generateKey()
            throws Exception
    {
        // Key bytes come from cPwd.getSaltWithCard applied to the seven card key bytes; AES
        // accepts only 16, 24 or 32 of them.
        return new SecretKeySpec(cPwd.getSaltWithCard(keyValue), "AES");
    }

    public byte[][] getBytes()
    {
        return pages;
    }

    public List<ItemEntry<String,Integer>> getItems()
    {
        return items;
    }

    public int getValue()
    {
        return value;
    }

    public int getPin()
    {
        return pin;
    }

    public int getTransactionNum()
    {
        return transactionNum;
    }

    public int getVoucherTopUpNum()
    {
        return voucherTopUpNum;
    }

    /**
     * Orders entries by the slot numbers in sortOrder, such as CardType's name-to-location map;
     * null entries and null names go last.
     */
    public class ItemComparator implements Comparator<ItemEntry> {
        private Map<String, Integer> sortOrder;

        public ItemComparator(Map<String, Integer> sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ItemEntry o1, ItemEntry o2) {
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            if (o1.getName() == null) {
                return 1;
            }
            if (o2.getName() == null) {
                return -1;
            }
            // Any "Value" entry sorts after named items: Boolean.compare(true, false) is 1, so o1
            // goes after o2; two "Value" entries compare equal.
            if (o1.getName().equals("Value") || o2.getName().equals("Value")) {
                return Boolean.compare(o1.getName().equals("Value"), o2.getName().equals("Value"));
            }
            // Names missing from sortOrder throw rather than get an arbitrary place, so a sort
            // fails on the first unknown item.
            Integer i1 = sortOrder.get(o1.getName());
            if (i1 == null) {
                throw new IllegalArgumentException("Bad item entry encountered: "+o1.getName());
            }
            Integer i2 = sortOrder.get(o2.getName());
            if (i2 == null) {
                throw new IllegalArgumentException("Bad item entry encountered: "+o2.getName());
            }
            return i1.compareTo(i2);
        }

    }
}
