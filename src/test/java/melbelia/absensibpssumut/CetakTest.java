/*
 * Covers the app's PDF downloads and the late-comers screen through Robolectric and the stub
 * server. Helpers tap a calendar day, wait for a notification by its text, and check that a
 * started ACTION_VIEW intent points at a file in Downloads whose first page holds the expected
 * text. The memo download is tried three ways: cancelled, completed, and failed with the server
 * stopped. An overtime list, a division recap and a leave form are also downloaded. SiapaTerlambat
 * is checked for its lists, its local cache, its self-closing, and its fallback when the server is
 * down.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import melbelia.absensibpssumut.util.database;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.AbsensiServer;

public class CetakTest extends AppTest {
    /**
     * The manager whose posted notifications the tests read back through its shadow.
     */
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Downloads sits inside the storage directory that AppTest.kartuSD empties before each test.
     */
    static File unduhan(String nama) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nama);
    }

    /** Taps the day in the calendar, going back a month first if it lies there. */
    static void tapHari(TanggalActivity k, String tgl) throws Exception {
        MaterialCalendarView cv = k.findViewById(R.id.calendarView);
        CalendarDay day = CalendarDay.from(TanggalActivity.stringToDate(tgl));
        // Only one month back is handled: the first child of the calendar's first child is tapped
        // as the previous-month control.
        if (cv.getCurrentDate().getMonth() != day.getMonth()) {
            klik(((ViewGroup) cv.getChildAt(0)).getChildAt(0));
            selesai();
        }
        klik(cariHari(cv, day));
    }

    /** The notification showing that text, once there is one. */
    Notification notifikasi(String teks) {
        // A one-element array lets the waiting lambda hand back the notification it found.
        Notification[] n = {null};
        tunggu(() -> (n[0] = shadowOf(nm).getAllNotifications().stream()
                .filter(x -> teks.equals(x.extras.getString(Notification.EXTRA_TEXT))).findFirst().orElse(null)) != null);
        return n[0];
    }

    /** Checks that the viewer was started on that PDF in Downloads and that it shows the text. */
    void dibuka(String nama, String isi) throws Exception {
        Intent view;
        // Other activities may have been started earlier, so the queue is drained until a view
        // intent appears.
        do view = shadowOf(app).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(view.getAction()));
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getPath().endsWith("/" + nama));
        // Reads page 1 of the saved file itself, not just the name in the intent.
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(unduhan(nama).getPath()), 1).contains(isi));
    }

    @Test
    public void cetakMemo() throws Exception {
        TanggalActivity k = kalender(ANDI, "andi123");
        sinkron();
        Cursor c = new database(app).Selek("select tanggal from memo where id_memo=2");
        // Memo 2 may lie outside the synced range, so memoTahunIni moves it into this year and
        // approves it.
        if (!c.moveToFirst()) c = memoTahunIni(2, "4", "Dinas luar ke BPS Kabupaten Deli Serdang", true);
        String tgl = c.getString(0), nama = "Dinas luar ke BPS Kabupaten Deli Serdang.pdf";
        tapHari(k, tgl);
        assertTrue(dialog().contains("Memo Telah Disetujui"));
        // Clicked without idling the main looper, so the starting notification is read before
        // anything the click posted runs.
        cari(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "CETAK MEMO").performClick();
        Notification n = shadowOf(nm).getAllNotifications().stream()
                .filter(x -> "Memulai Download".equals(x.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals("BATALKAN", n.actions[0].title);
        n.actions[0].actionIntent.send();
        // A full second of wall time passes so the cancelled download can settle.
        long akhir = System.currentTimeMillis() + 1000;
        tunggu(() -> System.currentTimeMillis() > akhir);
        // The notification whose id the cancel intent carries is gone, and no file was written.
        assertNull(shadowOf(nm).getNotification(shadowOf(n.actions[0].actionIntent).getSavedIntent().getIntExtra("idnotif", 0)));
        assertFalse(unduhan(nama).exists());

        tapHari(k, tgl);
        tombol("CETAK MEMO");
        assertEquals("BUKA FILE", notifikasi("Download Selesai").actions[0].title);
        dibuka(nama, "Dinas Luar");

        // With the server stopped, the download fails and its notification offers a browser
        // instead; the server is restarted for the tests that follow.
        AbsensiServer.stop();
        tapHari(k, tgl);
        tombol("CETAK MEMO");
        assertEquals("BUKA BROWSER", notifikasi("Download Gagal").actions[0].title);
        AbsensiServer.start();
    }

    @Test
    public void cetakLembur() throws Exception {
        // Menu item 9 starts the overtime list download.
        shadowOf(kalender(ANDI, "andi123")).clickMenuItem(9);
        notifikasi("Download Selesai");
        // The file name holds the user's name and the current month and year.
        dibuka("Lembur Andi Pratama " + TanggalActivity.getStringDateWithFormat(new Date(), "MMMM yyyy") + ".pdf", "Daftar Lembur Andi");
    }

    @Test
    public void rekapBidang() throws Exception {
        TanggalActivity k = kalender(SITI, "siti123");
        shadowOf(k).clickMenuItem(3);
        // Siti's recap from menu item 3 reports through a toast, not a notification.
        tunggu(() -> "File disimpan di folder Download".equals(ShadowToast.getTextOfLatestToast()));
        dibuka("Rekap Absensi Bidang Statistik Sosial " + TanggalActivity.getStringDateWithFormat(new Date(), "MMMM yyyy") + ".pdf",
                "Andi Pratama");
        AbsensiServer.stop();
        shadowOf(k).clickMenuItem(3);
        // With the server down, the same menu item ends in a toast starting with "Error: ".
        tunggu(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        AbsensiServer.start();
    }

    @Test
    public void cutiTahunIni() throws Exception {
        shadowOf(kalender(ANDI, "andi123")).clickMenuItem(8);
        RekapCuti r = Robolectric.buildActivity(RekapCuti.class, berikut(RekapCuti.class)).setup().get();
        selesai();
        String hariIni = TanggalActivity.getDate(new Date());
        // The memo is posted straight to the server for today, bypassing the memo screen.
        Jsoup.connect(TanggalActivity.url + "simpanMemo.php").data("niplama", ANDI).data("tipe_ketidakhadiran", "2")
                .data("keterangan", "Sakit demam").data("sdate", hariIni).data("edate", hariIni).data("idmemolama", "").post();
        // The broadcast makes the open RekapCuti reload the list named by its MEMO_DISETUJUI task.
        app.sendBroadcast(new Intent(LoadMemoLibur.action).putExtra("task", RekapCuti.MEMO_DISETUJUI));
        selesai();
        View baris = MemoTest.baris(r, "Sakit demam");
        klik(baris);
        // The row's dialog starts with the leave type's name and then the note.
        assertTrue(dialog().startsWith("Cuti Sakit\nSakit demam\n"));
        tombol("TUTUP");
        // After TUTUP no dialog is showing, so dialog() returns an empty string.
        assertEquals("", dialog());
        klik(baris);
        tombol("CETAK FORM");
        notifikasi("Download Selesai");
        dibuka("Sakit demam.pdf", "Sakit demam");
    }

    @Test
    public void siapaTerlambat() {
        kalender(BUDI, "budi123");
        // Signing in as Budi also started SiapaTerlambat, which berikut checks.
        Intent mulai = berikut(SiapaTerlambat.class);
        SiapaTerlambat s = Robolectric.buildActivity(SiapaTerlambat.class, mulai).setup().get();
        selesai();
        String t = layar(s);
        assertTrue(t.contains("Siti Rahmawati\n1 jam 10 menit 0 detik\n"));
        assertTrue(t.contains("Siti Rahmawati\n2 hari\nBudi Santoso\n1 hari\n"));
        // Waits until both images on the screen have loaded.
        tunggu(() -> MemoTest.dimuat(s.findViewById(R.id.imgtl3)) && MemoTest.dimuat(s.findViewById(R.id.imgtl2hr)));
        assertFalse(s.isFinishing());
        Cursor c = new database(app).Selek("select count(*) from siapaterlat");
        c.moveToFirst();
        // The three rows fetched are cached locally in siapaterlat.
        assertEquals(3, c.getInt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten seconds of main-looper time the screen closes itself.
        assertTrue(s.isFinishing());

        AbsensiServer.stop();
        // With the server down, the screen shows a failure message but still lists the names
        // cached in siapaterlat.
        SiapaTerlambat lagi = Robolectric.buildActivity(SiapaTerlambat.class, mulai).setup().get();
        selesai();
        AbsensiServer.start();
        t = layar(lagi);
        assertTrue(t.contains("Data Gagal Dimuat"));
        assertTrue(t.contains("Siti Rahmawati\n1 jam 10 menit 0 detik\n"));
        // Menu item 1 closes the screen.
        shadowOf(lagi).clickMenuItem(1);
        assertTrue(lagi.isFinishing());
    }
}
