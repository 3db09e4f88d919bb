/*
 * Tests profile editing in UbahProfil: field errors, a failed save while the server is down, then
 * a successful one whose name, password and signature are kept in preferences and returned by the
 * server's login2.php. The signature test opens UbahProfil from the dynamic profil shortcut, draws
 * in BuatTandaTangan, picks a colour, checks the PNG it returns, and saves once over a connection
 * that is reset before it succeeds.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.jaredrummler.android.colorpicker.ColorPanelView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.AbsensiServer;

public class ProfilTest extends AppTest {
    static String masukLagi(String pass, String td) throws Exception {
        // Reads back what the server stores for ANDI: posts the login with the given password and
        // returns the text of the element matched by td.
        return Jsoup.connect(TanggalActivity.url + "login2.php").data("nip", ANDI).data("pass", pass).post().select(td).text();
    }

    @Test
    public void ubahProfil() throws Exception {
        shadowOf(kalender(ANDI, "andi123")).clickMenuItem(4);
        UbahProfil u = Robolectric.buildActivity(UbahProfil.class, berikut(UbahProfil.class)).setup().get();
        EditText nama = u.findViewById(R.id.nama), lama = u.findViewById(R.id.oldpass);
        // A name of one space must count as empty.
        nama.setText(" ");
        klik(u.findViewById(R.id.simpan));
        assertEquals("Jangan Kosong", nama.getError().toString());
        nama.setText("Andi Pratama Putra");
        u.findViewById(R.id.ubahpass).performClick();
        // andi321 is not ANDI's current password, so saving must mark the old-password field.
        lama.setText("andi321");
        ((EditText) u.findViewById(R.id.newpass)).setText("andi456");
        ((EditText) u.findViewById(R.id.ulangipass)).setText("andi456");
        klik(u.findViewById(R.id.simpan));
        assertEquals("Password Lama Salah", lama.getError().toString());
        lama.setText("andi123");
        AbsensiServer.stop();
        klik(u.findViewById(R.id.simpan));
        // selesai runs while the server is still down, so this save fails; the next save, after
        // the restart, succeeds.
        selesai();
        AbsensiServer.start();
        assertTrue(layar(u).contains("Gagal Ubah Profil"));
        klik(u.findViewById(R.id.simpan));
        tunggu(u::isFinishing);
        muncul(u, "Sukses Ubah Profil");
        assertEquals("Andi Pratama Putra", pref.getString("nama", ""));
        assertEquals("andi456", pref.getString("pass", ""));
        // The server must now accept the new password and return the new name.
        assertEquals("Andi Pratama Putra", masukLagi("andi456", "td#nama"));
    }

    /** Draws a stroke on the pad as a finger would. */
    static void gores(View pad) {
        // One stroke: down at (20, 20), ten moves 20 ms apart in steps of 15 and 8 pixels to (170,
        // 100), then up there at 240 ms, so the pad sees a path moving in time.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 8, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170, 100, 0));
    }

    static ColorPanelView panel(View v, int[] n) {
        // n is a countdown shared across the recursion; the post-decrement matches when it was 0,
        // so {4} returns the fifth ColorPanelView in depth-first order, or null when there are
        // fewer.
        if (v instanceof ColorPanelView && n[0]-- == 0) return (ColorPanelView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ColorPanelView r = panel(((ViewGroup) v).getChildAt(i), n);
            if (r != null) return r;
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tandaTangan() throws Exception {
        masuk(ANDI, "andi123");
        // An empty ttduser makes saving ask for a signature.
        pref.edit().putString("ttduser", "").commit();
        Intent[] pintas = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .filter(s -> s.getId().equals("profil")).findFirst().get().getIntents();
        // The shortcut holds several intents; the second one opens UbahProfil.
        UbahProfil u = Robolectric.buildActivity(UbahProfil.class, pintas[1]).setup().get();
        klik(u.findViewById(R.id.simpan));
        assertTrue(layar(u).contains("Mohon Isi Scan Tanda Tangan"));
        klik(cari(u.getWindow().getDecorView(), "BUAT TANDA TANGAN"));
        Intent minta = berikut(BuatTandaTangan.class);
        BuatTandaTangan b = Robolectric.buildActivity(BuatTandaTangan.class, minta).setup().get();
        tombol("Pilih");
        SignaturePad pad = b.findViewById(R.id.signature_pad);
        // Menu item 1 saves and refuses an empty pad with a toast; item 2 clears the pad; item 3
        // opens the colour picker.
        shadowOf(b).clickMenuItem(1);
        assertEquals("Anda Belum Menggambar", ShadowToast.getTextOfLatestToast());
        gores(pad);
        assertFalse(pad.isEmpty());
        shadowOf(b).clickMenuItem(2);
        assertTrue(pad.isEmpty());
        shadowOf(b).clickMenuItem(3);
        // Idling shows the colour dialog so its panels can be found.
        shadowOf(Looper.getMainLooper()).idle();
        ColorPanelView warna = panel(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new int[] {4});
        klik(warna);
        tombol("Pilih");
        gores(pad);
        shadowOf(b).clickMenuItem(1);
        assertTrue(b.isFinishing());
        Intent hasil = shadowOf(b).getResultIntent();
        byte[] png = Files.readAllBytes(Paths.get(hasil.getStringExtra("result")));
        Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
        int sama = 0;
        for (int x = 0; x < bmp.getWidth(); x++)
            for (int y = 0; y < bmp.getHeight(); y++) if (bmp.getPixel(x, y) == warna.getColor()) sama++;
        assertTrue(sama > 0);
        // Hands the PNG result back to UbahProfil as the finished BuatTandaTangan request.
        shadowOf(u).receiveResult(minta, Activity.RESULT_OK, hasil);
        AbsensiServer.stop();
        ServerSocket putus = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        Thread tolak = new Thread(() -> {
            try {
                while (true) {
                    Socket s = putus.accept();
                    s.setSoLinger(true, 0);
                    s.close();
                }
            } catch (IOException e) {
            }
        });
        tolak.start();
        klik(u.findViewById(R.id.simpan));
        selesai();
        putus.close();
        tolak.join();
        AbsensiServer.start();
        muncul(u, "Gagal Ubah Profil");
        klik(u.findViewById(R.id.simpan));
        tunggu(u::isFinishing);
        muncul(u, "Sukses Ubah Profil");
        String ttd = java.util.Base64.getEncoder().encodeToString(png);
        // The stored value may carry line breaks, so whitespace is removed before comparing it
        // with the Base64 of the PNG.
        assertEquals(ttd, pref.getString("ttduser", "").replaceAll("\\s", ""));
        assertEquals(ttd, masukLagi("andi123", "td#ttduser"));
    }
}
