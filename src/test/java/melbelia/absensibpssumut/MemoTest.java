/*
 * Robolectric tests of memo approval in PersetujuanMemo. The SITI account opens the approval list
 * from the calendar menu, views a memo's attachment in LihatLampiran, approves it, and checks that
 * the server list no longer holds it and that LoadMemoLibur is started. The ANDI account has no
 * approval menu items and is turned away. baris and dimuat let main-looper time run before they
 * look, so rows and images drawn later can be found.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.server.AbsensiServer;

public class MemoTest extends AppTest {
    /** The row of the activity's list that shows that text, once a frame has drawn it. */
    static View baris(Activity a, String teks) {
        // 100 ms of main-looper time lets the list draw; the row is the parent of the view cari
        // finds holding the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (View) cari(a.findViewById(R.id.listMemo), teks).getParent();
    }

    /** Whether Picasso has put its image in the view, letting the host's clock run meanwhile. */
    static boolean dimuat(ImageView v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The drawable is matched by its class's simple name. Each call advances 50 ms, so polling
        // it through tunggu moves time forward until the image arrives.
        return v.getDrawable() != null && v.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    @Test
    public void persetujuanMemo() throws Exception {
        TanggalActivity k = kalender(SITI, "siti123");
        berikut(SiapaTerlambat.class);
        // Menu item 2 leads on to PersetujuanMemo, whose started intent then builds it.
        shadowOf(k).clickMenuItem(2);
        PersetujuanMemo p = Robolectric.buildActivity(PersetujuanMemo.class, berikut(PersetujuanMemo.class)).setup().get();
        selesai();
        assertTrue(layar(p).contains("Andi Pratama\nCuti tahunan untuk acara keluarga\n"));
        klik(baris(p, "Andi Pratama"));
        assertTrue(dialog().startsWith("Setujui Memo?\nAndi Pratama\n"));
        tombol("LIHAT LAMPIRAN");
        Intent lihat = berikut(LihatLampiran.class);
        LihatLampiran l = Robolectric.buildActivity(LihatLampiran.class, lihat).setup().get();
        // Waits until the attachment image is in the photo view.
        tunggu(() -> dimuat(l.findViewById(R.id.photoView)));

        // Clearing started services makes getNextStartedService below return the first service
        // started by the approval.
        shadowOf(app).clearStartedServices();
        klik(baris(p, "Andi Pratama"));
        tombol("YA");
        selesai();
        assertTrue(layar(p).contains("Memo Telah disetujui"));
        assertFalse(layar(p).contains("Andi Pratama"));
        // The server's own list for id_bid_bag 3 no longer holds the memo.
        assertFalse(Jsoup.connect(TanggalActivity.url + "listPersetujuanMemo.php").data("id_bid_bag", "3").post().text()
                .contains("Cuti tahunan untuk acara keluarga"));
        assertEquals(LoadMemoLibur.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The same intent with idmemo 2 opens a memo with no attachment, answered by a toast.
        lihat.putExtra("idmemo", "2");
        Robolectric.buildActivity(LihatLampiran.class, lihat).setup();
        tunggu(() -> "Tidak Ada Lampiran".equals(ShadowToast.getTextOfLatestToast()));

        // The list is built while the server is stopped; muncul checks its failure text after the
        // restart.
        AbsensiServer.stop();
        PersetujuanMemo gagal = Robolectric.buildActivity(PersetujuanMemo.class, new Intent(app, PersetujuanMemo.class)).setup().get();
        selesai();
        AbsensiServer.start();
        muncul(gagal, "Data Gagal Dimuat");
    }

    @Test
    public void bukanKepalaBidang() {
        TanggalActivity k = kalender(ANDI, "andi123");
        // The ANDI options menu has neither item 2 nor item 3.
        assertNull(shadowOf(k).getOptionsMenu().findItem(2));
        assertNull(shadowOf(k).getOptionsMenu().findItem(3));
        // Opening the approval list directly is refused with a toast and the activity finishes.
        PersetujuanMemo p = Robolectric.buildActivity(PersetujuanMemo.class, new Intent(app, PersetujuanMemo.class)).setup().get();
        assertEquals("Anda Tidak Diizinkan", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
    }
}
