/*
 * Checks two menu paths from the calendar screen under Robolectric: settings, where tapping the
 * Pemberitahuan row turns the stored notif flag off so a later Masuk check shows no reminder
 * dialog, and the about screen with its version text. Each test builds TanggalActivity from the
 * intent masuk returns, clicks a menu item, then builds the next activity from the intent berikut
 * gives.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PengaturanTest extends AppTest {

    /** Taps the row that shows this text, as a finger on the screen would. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.isClickable()) view = (View) view.getParent();
            return view.performClick();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private void pengingat() {
        // Runs one onStartCommand of SinkronisasiData with tipe Masuk, the same start an alarm
        // delivery makes in PengingatTest.
        Robolectric.buildService(SinkronisasiData.class, new Intent(app, SinkronisasiData.class).putExtra("tipe", "Masuk"))
                .create().startCommand(0, 1);
        selesai();
    }

    @Test
    public void pengaturanMengubahPengingat() {
        TanggalActivity kalender = Robolectric.buildActivity(TanggalActivity.class, masuk(BUDI, "budi123")).setup().get();
        selesai();
        pengingat();
        assertTrue(dialog().contains("Hari ini Anda belum melakukan Absen Masuk"));
        shadowOf(kalender).clickMenuItem(5);
        Settings settings = Robolectric.buildActivity(Settings.class, berikut(Settings.class)).setup().get();
        assertTrue(layar(settings).contains("Pemberitahuan"));
        assertEquals(80, pref.getInt("volume", 0));
        assertTrue(tap(settings.getWindow().getDecorView(), "Pemberitahuan"));
        assertFalse(pref.getBoolean("notif", true));
        // Forgets the dialogs recorded so far, so the empty result below reflects only the second
        // run.
        org.robolectric.shadows.ShadowDialog.reset();
        pengingat();
        assertEquals("", dialog());
    }

    @Test
    public void tentang() {
        TanggalActivity kalender = Robolectric.buildActivity(TanggalActivity.class, masuk(ANDI, "andi123")).setup().get();
        shadowOf(kalender).clickMenuItem(1);
        Tentang tentang = Robolectric.buildActivity(Tentang.class, berikut(Tentang.class)).setup().get();
        assertTrue(layar(tentang).contains("Absensi BPS Sumut\nVersi 10.7"));
    }
}
