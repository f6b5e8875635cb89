/*
 * Copies the first 16 four-byte pages of a MIFARE Ultralight card into a 16×4 array, then hands
 * out each page as raw bytes or as decoded text. readPages must run before getPage or
 * getPageBytes, or they return all-zero pages.
 */
package org.dorlaria.up2u;

import android.nfc.tech.MifareUltralight;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ReadCardData {
    private MifareUltralight card;
    private byte[][] pages;

    public ReadCardData(MifareUltralight card){
        pages = new byte[16][4];
        this.card = card;
    }

    public void readPages() {

        try {
            card.connect();
            byte[] payload;
            for (int k = 0; k < 4; k++) {
                // readPages(offset) returns 16 bytes, four pages from offset. Offsets 0, 4, 8 and
                // 12 cover pages 0 to 15.
                payload = card.readPages(k * 4);
                // A null payload leaves those four pages as they were.
                if (payload != null) {
                    for (int j = 0; j < 4; j++) {
                        // Page j+4k takes payload bytes 4j to 4j+3. For k=1, j=2, page 6 gets
                        // payload bytes 8 to 11.
                        pages[j + (k * 4)][0] = payload[(j * 4) + 0];
                        pages[j + (k * 4)][1] = payload[(j * 4) + 1];
                        pages[j + (k * 4)][2] = payload[(j * 4) + 2];
                        pages[j + (k * 4)][3] = payload[(j * 4) + 3];

                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop. Pages already copied keep their data, and the finally
            // block still closes the card.
            Log.e("Card", "Error communicating with card: " + e.toString());
        }  finally {
            try {
                card.close();
            } catch (IOException e) {
                Log.e("Card", "Error closing communication with card: " + e.toString());
            }
        }
    }

    public String getPage(int i){
        return buildTagViews(pages[i]);
    }

    public byte[] getPageBytes(int i){
        return pages[i];
    }

    private String buildTagViews(byte[] data) {
        if (data == null || data.length == 0) return "Page Empty";

        String text = "";

        // The high bit of byte 0 picks the charset. A first byte of 0x85 gives UTF-16, and 0x05
        // gives UTF-8.
        String textEncoding = ((data[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the text encoding

        // Get the Text
        try {
            // All four bytes, byte 0 included, are decoded. If the charset lookup fails, the empty
            // string is returned.
            text = new String(data, textEncoding);
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncoding", e.toString());
        }

        return text;
    }
}
