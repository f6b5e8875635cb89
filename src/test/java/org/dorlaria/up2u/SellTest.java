/*
 * Walks the sell flow against a shadowed Mifare Ultralight tag on a fixed 360 by 800 dp screen:
 * the trader logs in, issues the card, reads it in Card details, enters the card PIN in PINCheck,
 * picks goods or values in SellerView, confirms the checkout dialog, enters the trader PIN in
 * Checkout and taps the card to have it rewritten. Each test then checks the balances read back
 * from the card and the report rows in the local database. The helpers page, row and click reach
 * into SellerView's fragments and their RecyclerView rows, idling first so pending layout and
 * fragment work has finished. The fixed screen size decides how many RecyclerView rows are laid
 * out, which the scrolling test depends on.
 */
package org.dorlaria.up2u;

import static org.dorlaria.up2u.CardSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import standin.ShadowMifareUltralight;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareUltralight.class, qualifiers = "w360dp-h800dp")
public class SellTest {
    /**
     * Home activity kept by pinCheck so a test can reopen Card details after the sale; tests that
     * skip pinCheck leave it as it was.
     */
    private Home h;

    /** The trader issues the card, reads it in Card details and opens Sell: the card PIN screen. */
    private PINCheck pinCheck() throws Exception {
        h = home("trader", "Trader123");
        issue(h, CARD);
        // The card is read in Card details before Sell is opened; sellNeedsACardRead shows the
        // card PIN is refused without this read.
        tap(open(h, R.id.bnCardDetails, CardDetails.class), R.id.toggleReadDetails, CARD);
        return open(h, R.id.bnSell, PINCheck.class).get();
    }

    private SellerView seller() throws Exception {
        // "1234" is the card PIN PINCheck accepts here; the trader's PIN entered later in Checkout
        // is "4321".
        enter(pinCheck(), R.id.password, R.id.submitPassword, "1234");
        return next(SellerView.class).get();
    }

    private static View page(SellerView s, Class<?> cls) {
        idle();
        // Returns null when no attached fragment is of the requested class.
        for (Fragment f : s.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return f.getView();
        return null;
    }

    private static RecyclerView.ViewHolder row(View page, int i) {
        idle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only rows on screen after the idle can be used.
        return ((RecyclerView) page.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(i);
    }

    private static void click(View page, int i, int button, int times) {
        // The row is looked up again on every click, since a click can make the adapter rebind and
        // replace the holder.
        for (int k = 0; k < times; k++) row(page, i).itemView.findViewById(button).performClick();
    }

    /** The rows of the checkout dialog, then Proceed: Checkout, where the trader enters the PIN. */
    private static ActivityController<Checkout> proceed(String... dialogRows) {
        // The dialog is reached through the root of its proceed button, and its list is found from
        // that root.
        View d = ShadowDialog.getLatestDialog().findViewById(R.id.proceedBtn).getRootView();
        // The dialog rows must match the expected texts exactly and in order.
        assertEquals(Arrays.asList(dialogRows), rows((ViewGroup) d.findViewById(R.id.checkoutList)));
        d.findViewById(R.id.proceedBtn).performClick();
        return next(Checkout.class);
    }

    /** The card is pulled away once, as the phone starts to talk to it. */
    @Implements(MifareUltralight.class)
    public static class PulledCard extends ShadowMifareUltralight {
        /**
         * Static so a test can arm it before tapping; connect clears it, so only the first connect
         * after arming fails.
         */
        static boolean pulled;

        @Implementation
        protected void connect() throws IOException {
            if (pulled) {
                pulled = false;
                // TagLostException is an IOException, so it reaches the same error handling as any
                // other failed card exchange.
                throw new TagLostException();
            }
            // Every connect other than the armed one behaves like the regular shadow.
            super.connect();
        }
    }

    @Test
    public void sellGoodsRewritesTheSameCard() throws Exception {
        PINCheck p = pinCheck();
        // Rice, changed on the server, came down again (sync stores rows with REPLACE): its row is now the last
        cGlobal.cdb.execute("REPLACE INTO tblGoods SELECT * FROM tblGoods WHERE gName = 'Rice'");
        enter(p, R.id.password, R.id.submitPassword, "1234");
        SellerView s = next(SellerView.class).get();
        assertEquals("Grace Akol", text(s, R.id.beneficiaryName));
        View goods = page(s, ComFragment.class);
        // Rows 0 to 2 are Rice, Beans and Oil; the clicks give Rice 3, Beans 2 - 1 = 1, and Oil 2,
        // because three plus clicks on Oil stop at the 2 the card holds.
        click(goods, 0, R.id.plusItem, 3);
        click(goods, 1, R.id.plusItem, 2);
        click(goods, 1, R.id.minusItem, 1);
        click(goods, 2, R.id.plusItem, 3);
        // Only the first three rows are compared, as the list may hold further rows.
        assertEquals(Arrays.asList("Rice 10 kg 3", "Beans 5 kg 1", "Oil 2 litre 2"), rows((ViewGroup) goods.findViewById(R.id.recyclerView)).subList(0, 3));
        goods.findViewById(R.id.checkoutBtn).performClick();
        ActivityController<Checkout> c = proceed("Rice 3 kg", "Beans 1 kg", "Oil 2 litre");
        enter(c.get(), R.id.passwordSeller, R.id.submitPasswordSeller, "4321");
        assertEquals("Present UP2U to complete transaction", text(c.get(), R.id.checkoutTitle));
        tap(c, R.id.checkoutReady, CARD);

        // Balances after the write: Rice 10 - 3 = 7, Beans 5 - 1 = 4, Oil 2 - 2 = 0.
        assertEquals("Rice 7,Beans 4,Oil 0", goods(CARD));
        // A goods sale leaves the card value of 500 untouched, and the card's transaction number
        // reads 2 after this write.
        assertEquals(500, read(CARD).getValue());
        assertEquals(2, read(CARD).getTransactionNum());
        // One report row: card number, contents as name-tab-quantity lines, then the TID 1, the
        // columns joined by tabs.
        assertEquals(Arrays.asList("16909060\tRice\t3\nBeans\t1\nOil\t2\n\t1"),
                cGlobal.cdb.getStringArray("SELECT trCardNo, trContents, trTID FROM rptTransactions"));
        assertTrue(c.get().isFinishing());
        next(Home.class);
        ActivityController<CardDetails> d = open(h, R.id.bnCardDetails, CardDetails.class);
        tap(d, R.id.toggleReadDetails, CARD);
        // Reading the card again in Card details shows the written balances, so they are on the
        // card and not only in the report.
        assertEquals(Arrays.asList("Rice 7", "Beans 4", "Oil 0"), rows((ListView) d.get().findViewById(R.id.itemDetailsList)).subList(0, 3));
    }

    @Test
    public void sellByValueTakesTheTotalOffTheCardValueOnly() throws Exception {
        SellerView s = seller();
        s.tabLayout.getTabAt(1).select();
        View value = page(s, ValueFragment.class);
        ValueRecyclerAdapter.ViewHolder r = (ValueRecyclerAdapter.ViewHolder) row(value, 0);
        // Spinner position 1 is Rice, as the checkout dialog rows show.
        r.itemSpn.setSelection(1);
        idle();
        type(r.quantET, "2");
        type(r.priceET, "100");
        value.findViewById(R.id.addBtn).performClick();
        r = (ValueRecyclerAdapter.ViewHolder) row(value, 1);
        // The last spinner entry is "Other", the choice that takes a free name and unit.
        r.itemSpn.setSelection(r.itemSpn.getCount() - 1);
        idle();
        type(r.nameET, "Soap");
        type(r.unitET, "bar");
        type(r.quantET, "1");
        type(r.priceET, "400");
        // Total 2 × 100 + 1 × 400 = 600, and the end balance is 500 - 600 = -100.
        assertEquals("600.0", text(value, R.id.totalTV));
        assertEquals("-100.0", text(value, R.id.endBalTV));
        value.findViewById(R.id.checkoutBtn).performClick();
        assertEquals("Not enough credit!", ShadowToast.getTextOfLatestToast());
        // A refused checkout shows the toast and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        type(r.priceET, "50");
        // With Soap at 50 the total is 2 × 100 + 50 = 250, and 500 - 250 leaves 250.
        assertEquals("250.0", text(value, R.id.endBalTV));
        value.findViewById(R.id.checkoutBtn).performClick();
        ActivityController<Checkout> c = proceed("Rice 2 kg @ 100", "Soap 1 bar @ 50");
        enter(c.get(), R.id.passwordSeller, R.id.submitPasswordSeller, "4321");
        tap(c, R.id.checkoutReady, CARD);

        // A value sale takes only the total off the card value: 500 - 250 = 250, goods unchanged.
        assertEquals(250, read(CARD).getValue());
        assertEquals("Rice 10,Beans 5,Oil 2", goods(CARD));
        // Contents are name, unit, quantity and price lines, followed by the total 250 and the TID
        // 1.
        assertEquals(Arrays.asList("16909060\tRice\tkg\t2\t100\nSoap\tbar\t1\t50\n\t250\t1"),
                cGlobal.cdb.getStringArray("SELECT vtCardNo, vtContents, vtTotalValue, vtTID FROM rptValueTransactions"));
        next(Home.class);
    }

    @Test
    public void valueRowsKeepTheirEntriesAndLargeTotalsAreRefused() throws Exception {
        SellerView s = seller();
        s.tabLayout.getTabAt(1).select();
        View value = page(s, ValueFragment.class);
        ValueRecyclerAdapter.ViewHolder r = (ValueRecyclerAdapter.ViewHolder) row(value, 0);
        r.itemSpn.setSelection(1);
        idle();
        // a total past the int range, then a quantity past it
        type(r.priceET, "1000000000");
        type(r.quantET, "3");
        type(r.quantET, "9999999999");
        // One row at 3 × 1000000000 gives 3.0E9, beyond the int maximum of 2147483647, shown as a
        // double; the total still uses the quantity 3 after the ten-digit quantity is typed.
        assertEquals("3.0E9", text(value, R.id.totalTV));
        value.findViewById(R.id.checkoutBtn).performClick();
        // The oversized total is refused with the same toast as any total above the card value.
        assertEquals("Not enough credit!", ShadowToast.getTextOfLatestToast());
        type(r.quantET, "2");
        type(r.priceET, "100");
        value.findViewById(R.id.addBtn).performClick();
        r = (ValueRecyclerAdapter.ViewHolder) row(value, 1);
        r.itemSpn.setSelection(r.itemSpn.getCount() - 1);
        idle();
        type(r.nameET, "Soap");
        type(r.quantET, "1");
        // Row 0 is back at 2 × 100 and Soap adds 1 × 50, for the total 250 checked after
        // scrolling.
        type(r.priceET, "50");

        // more rows than the screen holds: scrolled to the end and back, the rows are bound again
        for (int i = 0; i < 10; i++) value.findViewById(R.id.addBtn).performClick();
        RecyclerView list = value.findViewById(R.id.recyclerView);
        // Scrolling 2000 px moves the first rows off screen so their holders are recycled;
        // scrolling back rebinds them from the adapter's data.
        list.scrollBy(0, 2000);
        idle();
        list.scrollToPosition(0);
        idle();
        r = (ValueRecyclerAdapter.ViewHolder) row(value, 1);
        assertEquals("Soap", r.nameET.getText().toString());
        // The rebound row keeps both its typed name and its "Other" spinner choice.
        assertEquals("Other", r.itemSpn.getSelectedItem());
        assertEquals("2", ((ValueRecyclerAdapter.ViewHolder) row(value, 0)).quantET.getText().toString());
        assertEquals("250.0", text(value, R.id.totalTV));
    }

    @Test
    public void goodsAfterTheValueKeepTheirPlaceOnTheCard() throws Exception {
        // a fourth good, kept on the card after the value
        List<JSONObject> g = TestSupport.server().rows("tblGoods"), v = TestSupport.server().rows("tblVoucherTypeGoods");
        // Soap goes to card slot 4, and the voucher entry at 338 gives it 3 on issue.
        g.add(new JSONObject("{gID:5, gName:'Soap', gUnits:'bar', gCardLoc:4, gDescription:'', _ts:'2024-01-01 00:00:00'}"));
        v.add(new JSONObject("{vtgID:5, vtgVTID:1, vtgGID:5, vtgQty:3, _ts:'2024-01-01 00:00:00'}"));
        try {
            View goods = page(seller(), ComFragment.class);
            click(goods, 0, R.id.plusItem, 1);
            goods.findViewById(R.id.checkoutBtn).performClick();
            ActivityController<Checkout> c = proceed("Rice 1 kg");
            enter(c.get(), R.id.passwordSeller, R.id.submitPasswordSeller, "4321");
            tap(c, R.id.checkoutReady, CARD);
            // Rice drops to 10 - 1 = 9 while Soap still reads 3, so the write did not disturb the
            // slot after the value.
            assertEquals("Rice 9,Beans 5,Oil 2,Soap 3", goods(CARD));
        } finally {
            g.remove(g.size() - 1);
            v.remove(v.size() - 1);
        }
    }

    @Test
    public void sellNeedsACardRead() throws Exception {
        // No card is issued or read in Card details, so even this PIN is refused and PINCheck
        // stays open.
        PINCheck p = open(home("trader", "Trader123"), R.id.bnSell, PINCheck.class).get();
        enter(p, R.id.password, R.id.submitPassword, "0");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
    }

    @Test
    @Config(shadows = PulledCard.class)
    public void wrongPinsAndAnotherCardAreRefused() throws Exception {
        PINCheck p = pinCheck();
        // "1111" is not the card PIN; the toast shows and PINCheck stays open for another try.
        enter(p, R.id.password, R.id.submitPassword, "1111");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        enter(p, R.id.password, R.id.submitPassword, "1234");
        View goods = page(next(SellerView.class).get(), ComFragment.class);
        click(goods, 0, R.id.plusItem, 1);
        goods.findViewById(R.id.checkoutBtn).performClick();
        ActivityController<Checkout> c = proceed("Rice 1 kg");

        // no trader logged in: no PIN opens the card write
        int pid = cGlobal.getPref("loginPID", -1);
        // The trader's person id is saved and restored at 379, so only the next entry runs without
        // a logged-in trader.
        cGlobal.unsetPref("loginPID");
        // Without a trader, even an empty PIN leaves the card-ready control hidden.
        enter(c.get(), R.id.passwordSeller, R.id.submitPasswordSeller, "");
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.checkoutReady).getVisibility());
        cGlobal.setPrefI("loginPID", pid);
        // The card PIN is not the trader's PIN, so Checkout refuses it.
        enter(c.get(), R.id.passwordSeller, R.id.submitPasswordSeller, "1234");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.checkoutReady).getVisibility());
        enter(c.get(), R.id.passwordSeller, R.id.submitPasswordSeller, "4321");
        // A different card is presented: it is refused, CARD keeps its balances, no report row is
        // written and Checkout stays open.
        tap(c, R.id.checkoutReady, CARD_BLOCKED);
        assertEquals("Wrong card presented!", ShadowToast.getTextOfLatestToast());
        assertEquals("Rice 10,Beans 5,Oil 2", goods(CARD));
        assertEquals(0, (int) cGlobal.cdb.getScalarInt("SELECT COUNT(*) FROM rptTransactions"));
        assertFalse(c.get().isFinishing());

        // the right card, pulled away: the trader is told and presents it again
        PulledCard.pulled = true;
        // The armed shadow throws on connect, so this tap fails with a toast and Checkout stays
        // open.
        tap(c, R.id.checkoutReady, CARD);
        assertEquals("Error communicating with card", ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
        // The second tap connects normally and completes the sale: Rice 10 - 1 = 9.
        tap(c, R.id.checkoutReady, CARD);
        assertEquals("Rice 9,Beans 5,Oil 2", goods(CARD));
        assertTrue(c.get().isFinishing());
    }
}
