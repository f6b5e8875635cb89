package org.dorlaria.up2u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ShadowMifareUltralight;

/** Card test steps: log in, open screens, hold cards to the phone, read what a card holds. */
class CardSupport {
    static final byte[] CARD = {1, 2, 3, 4}, CARD_BLOCKED = {1, 2, 3, 5}, HH_BLOCKED = {1, 2, 3, 6}, UNKNOWN = {9, 9, 9, 9};

    /** A phone with NFC and blank cards: the app started, synced, the user logged in; Home is shown. */
    static Home home(String user, String pwd) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowMifareUltralight.reset();
        TestSupport.login(TestSupport.startAndSync(), user, pwd);
        return next(Home.class).get();
    }

    /** The screen the app started last, now running. */
    static <T extends Activity> ActivityController<T> next(Class<T> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> cls) {
        from.findViewById(button).performClick();
        return next(cls);
    }

    /** Switches the screen's read toggle on and holds the card to the phone. */
    static void tap(ActivityController<?> c, int toggle, byte[] id) {
        ToggleButton t = c.get().findViewById(toggle);
        if (!t.isChecked()) t.performClick();
        c.newIntent(ShadowMifareUltralight.tap(id));
        idle();
    }

    /** Initialises the card and puts its household's due vouchers on it, as staff do in Add vouchers. */
    static void issue(Home h, byte[] id) {
        ActivityController<AddVouchers> c = open(h, R.id.bnAddVouchers, AddVouchers.class);
        tap(c, R.id.toggleReadVouchers, id);
        tap(c, R.id.toggleReadVouchers, id);
        c.pause().stop().destroy();
    }

    /** Decodes the card with the app's CardMapper. */
    static CardMapper read(byte[] id) {
        byte[][] p = new byte[12][];
        for (int i = 0; i < 12; i++) p[i] = ShadowMifareUltralight.pages(id)[i + 4].clone();
        CardMapper m = new CardMapper(p, ByteBuffer.wrap(id).getInt());
        assertTrue(CardMapper.lastDecryptError, m.sortDataFromCard());
        return m;
    }

    /** The goods on the card, e.g. "Rice 10,Beans 5,Oil 2". */
    static String goods(byte[] id) {
        List<String> s = new ArrayList<>();
        for (ItemEntry<String, Integer> e : read(id).getItems()) if (!e.getName().equals("Value")) s.add(e.getName() + " " + e.getAmount());
        return String.join(",", s);
    }

    /** Writes a card with no goods, PIN 1234 and the given voucher counter, made by the app's CardMapper. */
    static void write(byte[] id, int vouch) {
        CardMapper m = new CardMapper(new ArrayList<>(), 1, vouch, ByteBuffer.wrap(id).getInt(), 0, 1234);
        m.sortDataToCard(true);
        for (int i = 0; i < 12; i++) ShadowMifareUltralight.pages(id)[i + 4] = m.getBytes()[i];
    }

    /** The texts of each row of a list, e.g. "Rice 3 kg". */
    static List<String> rows(ViewGroup list) {
        idle();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) r.add(texts(list.getChildAt(i)).trim());
        return r;
    }

    private static String texts(View v) {
        if (v instanceof ViewGroup) {
            String s = "";
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
            return s;
        }
        return v instanceof TextView && !(v instanceof android.widget.Button) && v.getVisibility() == View.VISIBLE
                ? ((TextView) v).getText() + " " : "";
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View v, String s) {
        ((EditText) v).setText(s);
    }

    /** Types into the field (which then has the focus) and presses the button. */
    static void enter(Activity a, int field, int button, String s) {
        type(a.findViewById(field), s);
        a.findViewById(field).requestFocus();
        shadowOf(a).setCurrentFocus(a.findViewById(field));
        a.findViewById(button).performClick();
    }

    /** Runs the main looper, a frame's time included (layout). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
