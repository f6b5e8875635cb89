// Stand-in for the NFC card (MIFARE Ultralight): a Robolectric shadow keeping 16 four-byte pages per
// card id in memory; tap(id) gives the ACTION_TAG_DISCOVERED intent Android sends when a card is presented.
package standin;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(MifareUltralight.class)
public class ShadowMifareUltralight extends ShadowBasicTagTechnology {
    private static final Map<String, byte[][]> cards = new HashMap<>();
    @RealObject private MifareUltralight real;

    public static void reset() {
        cards.clear();
    }

    /** The card's 16 pages (a blank card when first seen). */
    public static byte[][] pages(byte[] id) {
        return cards.computeIfAbsent(Arrays.toString(id), k -> new byte[16][4]);
    }

    /** The intent Android delivers when the card with this id is held to the phone. */
    public static Intent tap(byte[] id) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0});
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA, new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    private byte[][] card() {
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        return pages(real.getTag().getId());
    }

    /** Four pages (16 bytes) from pageOffset, rolling over past the last page as the real card does. */
    @Implementation
    protected byte[] readPages(int pageOffset) {
        byte[][] p = card();
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = p[(pageOffset + i / 4) % 16][i % 4];
        return out;
    }

    @Implementation
    protected void writePage(int pageOffset, byte[] data) {
        System.arraycopy(data, 0, card()[pageOffset], 0, 4);
    }
}
