/*
 * Runs the card screens under Robolectric. NFC card contents are held by ShadowMifareUltralight as
 * byte pages, and the static helpers come from CardSupport. Each test reaches a screen from Home,
 * presents cards to it, and checks the texts shown, the data left on the card, the rpt* rows
 * written and what PageProvider serves. held, provider and the /proc listing are local helpers for
 * checks the screens themselves do not show.
 */
package org.dorlaria.up2u;

import static org.dorlaria.up2u.CardSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.ShadowMifareUltralight;

/**
 * Registers the card shadow and fixes the screen size for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareUltralight.class, qualifiers = "w360dp-h800dp")
public class CardJobsTest {

    @Test
    public void cardDetailsShowsTheHouseholdAndTheCard() throws Exception {
        Home h = home("trader", "Trader123");
        issue(h, CARD);
        ActivityController<CardDetails> c = open(h, R.id.bnCardDetails, CardDetails.class);
        tap(c, R.id.toggleReadDetails, CARD);
        CardDetails d = c.get();
        assertEquals("Akol family, Grace Akol", text(d, R.id.name));
        assertEquals("HH-0000001", text(d, R.id.refNo));
        assertEquals("500", text(d, R.id.valueTV));
        assertEquals(Arrays.asList("Rice 10", "Beans 5", "Oil 2"), rows((ListView) d.findViewById(R.id.itemDetailsList)).subList(0, 3));
        // The newest card read, the one with the highest crLocalID, is checked.
        assertEquals("16909060", cGlobal.cdb.getScalar("SELECT crCardNo FROM rptCardReads ORDER BY crLocalID DESC"));
        // Person 10's photo, version 1, must be on disk.
        String sPhoto = cSyncService.getLocalFileNameVer(10, 1, d);
        assertTrue(new File(sPhoto).exists());
        // No file descriptor of this process may still point at the photo after it is shown.
        assertFalse(held(sPhoto));

        // a cursor on the provider stays readable while the next card read rewrites its tables
        Cursor items = d.getContentResolver().query(ProviderContract.ITEM_TABLE_URI, null, null, null, null);
        tap(c, R.id.toggleReadDetails, CARD);
        assertTrue(items.moveToFirst());
        assertEquals("Rice", items.getString(items.getColumnIndex("itemName")));
        items.close();

        write(CARD, 200);  // a card past 127 voucher top-ups
        tap(c, R.id.toggleReadDetails, CARD);
        // 200 is above 127, the top of the signed byte range, so this checks that the counter is
        // logged as 200.
        assertEquals("200", cGlobal.cdb.getScalar("SELECT crVoucher FROM rptCardReads ORDER BY crLocalID DESC"));
    }

    // whether this process still holds the file open
    private static boolean held(String sPath) throws IOException {
        // Resolves the path so it can be compared with the targets of the fd links. This relies on
        // /proc, so it works only on systems that have it; links that cannot be read are ignored.
        String sReal = new File(sPath).getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try { if (Files.readSymbolicLink(fd.toPath()).toString().equals(sReal)) return true; } catch (IOException e) { }
        }
        return false;
    }

    // the rows of a PageProvider table, the columns joined by spaces
    private static List<String> provider(Uri uri, String... cols) {
        // Columns after the first are appended with a space; a null value appears as "null"
        // because of string concatenation.
        List<String> r = new ArrayList<>();
        try (Cursor cu = RuntimeEnvironment.getApplication().getContentResolver().query(uri, cols, null, null, null)) {
            while (cu.moveToNext()) {
                String s = cu.getString(0);
                for (int i = 1; i < cols.length; i++) s += " " + cu.getString(i);
                r.add(s);
            }
        }
        return r;
    }

    @Test
    public void addVouchersInitialisesTheCardThenWritesDueVouchers() throws Exception {
        Home h = home("trader", "Trader123");
        ActivityController<AddVouchers> c = open(h, R.id.bnAddVouchers, AddVouchers.class);
        tap(c, R.id.toggleReadVouchers, CARD);
        assertEquals("Card initialized, please present card again to check for vouchers", text(c.get(), R.id.result));
        assertEquals(1234, read(CARD).getPin());
        assertEquals("Rice 0,Beans 0,Oil 0", goods(CARD));

        tap(c, R.id.toggleReadVouchers, CARD);
        assertEquals("Vouchers added to card!", text(c.get(), R.id.result));
        assertEquals("Rice 10,Beans 5,Oil 2", goods(CARD));
        assertEquals(500, read(CARD).getValue());
        assertEquals(2, read(CARD).getVoucherTopUpNum());

        // Reset mode is switched on before the next presentation, which empties the goods and the
        // value.
        c.get().findViewById(R.id.toggleReset).performClick();
        tap(c, R.id.toggleReadVouchers, CARD);
        assertEquals("Card reset", text(c.get(), R.id.result));
        assertEquals("Rice 0,Beans 0,Oil 0", goods(CARD));
        assertEquals(0, read(CARD).getValue());

        tap(c, R.id.toggleReadVouchers, UNKNOWN);
        // A card the system does not know makes saving the card data fail.
        assertEquals("Saving card data failed, please restart and present card again to check for vouchers", text(c.get(), R.id.result));
    }

    @Test
    public void vouchersAddToWhatTheCardHoldsAndANewCardStartsEmpty() throws Exception {
        Home h = home("trader", "Trader123");
        issue(h, CARD);
        cGlobal.cdb.execute("UPDATE tblVoucher SET vStartDate = '2024-01-01' WHERE vID = 2");
        ActivityController<AddVouchers> c = open(h, R.id.bnAddVouchers, AddVouchers.class);
        tap(c, R.id.toggleReadVouchers, CARD);
        assertEquals("Vouchers added to card!", text(c.get(), R.id.result));
        assertEquals("Rice 20,Beans 10,Oil 4", goods(CARD));
        assertEquals(1000, read(CARD).getValue());

        // A different card presented on the same screen is initialised first, with every good at
        // 0.
        tap(c, R.id.toggleReadVouchers, CARD_BLOCKED);
        assertEquals("Card initialized, please present card again to check for vouchers", text(c.get(), R.id.result));
        assertEquals("Rice 0,Beans 0,Oil 0", goods(CARD_BLOCKED));
    }

    @Test
    public void vouchersGoOnOnlyInsideTheSequenceWindow() throws Exception {
        Home h = home("trader", "Trader123");
        ActivityController<AddVouchers> c = open(h, R.id.bnAddVouchers, AddVouchers.class);
        // card counter, voucher vSeq, counter afterwards
        int[][] cases = {{2, 2, 2}, {1, 100, 100}, {1, 101, 1}, {100, 2, 100}, {250, 258, 2}, {130, 131, 131}};
        for (int[] k : cases) {
            write(CARD, k[0]);
            cGlobal.cdb.execute("UPDATE tblVoucher SET vSeq = " + k[1] + " WHERE vID = 1");
            tap(c, R.id.toggleReadVouchers, CARD);
            // The mask compares only the low byte of the counter; the case array is the assertion
            // message.
            assertEquals(Arrays.toString(k), k[2], read(CARD).getVoucherTopUpNum() & 0xFF);
        }
    }

    @Test
    public void attendanceChecksInThenOutWithTheTimeSinceCheckIn() throws Exception {
        Home h = home("trader", "Trader123");
        issue(h, CARD);
        ActivityController<AttendActivity> c = open(h, R.id.bnAttendance, AttendActivity.class);
        tap(c, R.id.toggleButton, CARD);
        assertEquals("Akol family, Grace Akol", text(c.get(), R.id.nameTV));
        assertEquals("Checked In!", text(c.get(), R.id.checkTV));
        // 9,010,000 ms is 2 h 30 min 10 s, which is why the screen shows Hours 2 and Minutes 30.
        String sBack = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 9010000));
        cGlobal.cdb.execute("UPDATE rptCheckInOut SET chTimeStamp = '" + sBack + "'");
        tap(c, R.id.toggleButton, CARD);
        assertEquals("Checked Out!", text(c.get(), R.id.checkTV));
        assertEquals("Hours: 2  Minutes: 30", text(c.get(), R.id.timeTV));
        // One check-in row and then one check-out row, each row's columns joined by tabs.
        assertEquals(Arrays.asList("1\t1\t0", "1\t0\t1"), cGlobal.cdb.getStringArray("SELECT chBID, chCheckIn, chCheckOut FROM rptCheckInOut ORDER BY chLocalID"));

        write(CARD, 200);  // a card past 127 voucher top-ups
        tap(c, R.id.toggleButton, CARD);
        // After a read, the provider's card table holds the counter as 200.
        assertEquals(Arrays.asList("200"), provider(ProviderContract.CARD_TABLE_URI, "voucherTopUpNum"));
        // The two Value rows have no unit, so provider prints them as "Value null".
        assertEquals(Arrays.asList("Rice kg", "Beans kg", "Oil litre", "Value null", "Value null"), provider(ProviderContract.ITEM_TABLE_URI, "itemName", "itemUnit"));
    }

    @Test
    public void blockedUnknownAndUnreadableCardsShowTheirMessage() throws Exception {
        Home h = home("trader", "Trader123");
        issue(h, CARD_BLOCKED);
        issue(h, HH_BLOCKED);
        write(UNKNOWN, 1);
        // A fourth card whose first 16 pages are copied from CARD_BLOCKED.
        byte[] clone = {1, 2, 3, 7};
        for (int i = 0; i < 16; i++) ShadowMifareUltralight.pages(clone)[i] = ShadowMifareUltralight.pages(CARD_BLOCKED)[i];

        ActivityController<CardDetails> d = open(h, R.id.bnCardDetails, CardDetails.class);
        byte[][] cards = {CARD_BLOCKED, HH_BLOCKED, UNKNOWN, clone};
        String[] shown = {"This Card has been blocked", "This Beneficiary has been blocked", "Card details not found", "Card details not found"};
        for (int i = 0; i < cards.length; i++) {
            tap(d, R.id.toggleReadDetails, cards[i]);
            assertEquals(shown[i], text(d.get(), R.id.blankTitle));
        }
        // The number shown is the one from the last card presented, the copied one.
        assertEquals("16909063", text(d.get(), R.id.cardNumber));
        // Only the first line of the status text is compared.
        assertEquals("Record card data to database:failed", text(d.get(), R.id.tvStatus).split("\n")[0]);
        // The details screen is closed before the attendance screen is opened.
        d.pause().stop().destroy();

        ActivityController<AttendActivity> a = open(h, R.id.bnAttendance, AttendActivity.class);
        // Attendance gives its own message for each of the same four cards.
        shown = new String[]{"Card not active", "This Beneficiary has been blocked", "Card not recognised", "Decryption Unsuccessful"};
        for (int i = 0; i < cards.length; i++) {
            tap(a, R.id.toggleButton, cards[i]);
            assertEquals(shown[i], text(a.get(), R.id.errorMsg));
        }
        // None of the four cards may leave a check-in row behind.
        assertEquals(0, (int) cGlobal.cdb.getScalarInt("SELECT COUNT(*) FROM rptCheckInOut"));
    }
}
