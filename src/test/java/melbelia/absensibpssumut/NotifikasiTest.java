/*
 * Robolectric tests of NotifikasiService, the Firebase messaging service: which pushed messages
 * become notifications and what their action buttons do. pesan builds a message, aksi finds an
 * action by title across all posted notifications, and memoBaru creates a memo on the server to
 * act on. The tests cover a memo sent for approval, shown to SITI with SETUJUI and TUTUP, a memo
 * approved, shown to ANDI with UNDUH MEMO, and the memo PDF download with its cancel, open and
 * browser paths. Notification ids are the memo id plus ANDI, both parsed as integers.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stub.server.AbsensiServer;

public class NotifikasiTest extends AppTest {
    /**
     * Shadow of the notification manager, read for posted notifications and their count.
     */
    final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * A service instance built and created per test object, so onNewToken and onMessageReceived
     * can be called directly.
     */
    final NotifikasiService fcm = Robolectric.buildService(NotifikasiService.class).create().get();

    /** A push message as the server sends it: its data value holds the HTML table. */
    static RemoteMessage pesan(String tipe, String idmemo, String pesan, String niplama) {
        // Four cells with ids tipe, idmemo, pesan and niplama; the values go in as raw text.
        return new RemoteMessage.Builder("absensi@fcm.googleapis.com").addData("pesan", "<table><tr><td id=\"tipe\">" + tipe
                + "</td><td id=\"idmemo\">" + idmemo + "</td><td id=\"pesan\">" + pesan + "</td><td id=\"niplama\">"
                + niplama + "</td></tr></table>").build();
    }

    /** The action of that title on a posted notification, or null. */
    PendingIntent aksi(String judul) {
        // The first matching action found wins; notifications without actions are passed over.
        for (Notification n : nm.getAllNotifications())
            if (n.actions != null)
                for (Notification.Action a : n.actions) if (a.title.toString().equals(judul)) return a.actionIntent;
        return null;
    }

    static String judul(Notification n) {
        // Text, then each action title after ', ', e.g. 'Permintaan Persetujuan Memo, SETUJUI,
        // TUTUP'; the notification must have actions.
        StringBuilder s = new StringBuilder(n.extras.getString(Notification.EXTRA_TEXT));
        for (Notification.Action a : n.actions) s.append(", ").append(a.title);
        return s.toString();
    }

    /** Andi sends a new leave memo for today from another device; returns its id. */
    static String memoBaru(String ket) throws Exception {
        // getDate formats today's date for both sdate and edate, so the memo covers a single day.
        String hari = TanggalActivity.getDate(Calendar.getInstance().getTime());
        Jsoup.connect(TanggalActivity.url + "simpanMemo.php").data("niplama", ANDI, "idmemolama", "", "tipe_ketidakhadiran", "1",
                "keterangan", ket, "sdate", hari, "edate", hari).post();
        // The id is the td#id_memo cell of the approval-list row containing ket; if several rows
        // contain ket, text() joins their ids with spaces.
        return Jsoup.connect(TanggalActivity.url + "listPersetujuanMemo.php").data("id_bid_bag", "3").post()
                .select("tr:contains(" + ket + ") td#id_memo").text();
    }

    @Test
    public void memoDikirim() throws Exception {
        // A new token is kept in the FIREBASE prefs under token.
        fcm.onNewToken("token-siti");
        assertEquals("token-siti", app.getSharedPreferences("FIREBASE", 0).getString("token", ""));
        RemoteMessage memo1 = pesan("kirim", "1", "Cuti Tahunan: Cuti tahunan untuk acara keluarga", ANDI);
        // Before anyone signs in, a sent memo posts nothing.
        fcm.onMessageReceived(memo1);
        assertEquals(0, nm.size());
        masuk(SITI, "siti123");
        fcm.onMessageReceived(memo1);
        // SETUJUI with the server stopped ends in a failure toast; finally restarts the server
        // even if the wait fails.
        AbsensiServer.stop();
        try {
            aksi("SETUJUI").send();
            tunggu(() -> "Gagal Menyetujui Memo".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AbsensiServer.start();
        }
        // The open list must pick up memos pushed later.
        PersetujuanMemo daftar = Robolectric.buildActivity(PersetujuanMemo.class).setup().get();
        tunggu(() -> layar(daftar).contains("Cuti tahunan untuk acara keluarga"));
        String id = memoBaru("Cuti ke Medan");
        fcm.onMessageReceived(pesan("kirim", id, "Cuti Tahunan: Cuti ke Medan", ANDI));
        // Example: memo id 7 with ANDI 100 would give notification id 107.
        assertEquals("Permintaan Persetujuan Memo, SETUJUI, TUTUP", judul(nm.getNotification(Integer.parseInt(id) + Integer.parseInt(ANDI))));
        tunggu(() -> layar(daftar).contains("Cuti ke Medan"));
        // Approving from the notification removes it, and the memo leaves both the list and the
        // server.
        aksi("SETUJUI").send();
        tunggu(() -> "Memo Telah disetujui".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, nm.size());
        tunggu(() -> !layar(daftar).contains("Cuti ke Medan"));
        assertFalse(Jsoup.connect(TanggalActivity.url + "listPersetujuanMemo.php").data("id_bid_bag", "3").post().text().contains("Medan"));
    }

    @Test
    public void memoDisetujui() throws Exception {
        masuk(ANDI, "andi123");
        RekapCuti rekap = Robolectric.buildActivity(RekapCuti.class).setup().get();
        // The first load ends before the memo exists, so its later appearance comes from the push.
        tunggu(() -> !((SwipeRefreshLayout) rekap.findViewById(R.id.refresh)).isRefreshing());
        String id = memoBaru("Cuti ke Medan");
        // The memo is approved on the server before its disetujui push arrives.
        Jsoup.connect(TanggalActivity.url + "setujuiMemo1.php").data("idmemo", id, "niplama", ANDI).post();
        fcm.onMessageReceived(pesan("disetujui", id, "Cuti Tahunan: Cuti ke Medan", ""));
        // The push starts LoadMemoLibur and posts a notification offering UNDUH MEMO.
        assertEquals(LoadMemoLibur.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Memo Telah Disetujui, UNDUH MEMO, TUTUP", judul(nm.getNotification(Integer.parseInt(id) + Integer.parseInt(ANDI))));
        tunggu(() -> layar(rekap).contains("Cuti ke Medan"));
        // TUTUP, once the main looper has run, removes the notification.
        aksi("TUTUP").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nm.size());
    }

    /** What the app opened to view since the last look, as "type data;". */
    String dilihat() {
        StringBuilder s = new StringBuilder();
        // Draining the started-activity queue means each call sees only what was started since the
        // previous one; a null type is appended as 'null'.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction())) s.append(i.getType()).append(' ').append(i.getDataString()).append(';');
        return s.toString();
    }

    @Test
    public void unduhMemo() throws Exception {
        // The downloaded memo lands in public Downloads, named after its description.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Dinas luar ke BPS Kabupaten Deli Serdang.pdf");
        masuk(ANDI, "andi123");
        fcm.onMessageReceived(pesan("disetujui", "2", "Dinas Luar: Dinas luar ke BPS Kabupaten Deli Serdang", ""));
        PendingIntent unduh = aksi("UNDUH MEMO"), batal;
        unduh.send();
        while ((batal = aksi("BATALKAN")) == null) shadowOf(Looper.getMainLooper()).runOneTask();
        tunggu(() -> aksi("BUKA FILE") != null);
        // The saved file starts with %PDF, and the app opened it as application/pdf through its
        // content provider.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        String dibuka = "application/pdf content://melbelia.absensibpssumut.provider/download/Dinas%20luar%20ke%20BPS%20Kabupaten%20Deli%20Serdang.pdf;";
        assertEquals(dibuka, dilihat());
        // BUKA FILE opens the same URI again.
        aksi("BUKA FILE").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dibuka, dilihat());
        // BATALKAN of the progress notification, tapped as soon as the download starts
        unduh.send();
        // A second download cancelled at once deletes the file, posts no BUKA FILE and opens
        // nothing.
        batal.send();
        tunggu(() -> !pdf.exists());
        selesai();
        assertNull(aksi("BUKA FILE"));
        assertEquals("", dilihat());
        AbsensiServer.stop();
        try {
            unduh.send();
            // With the server down the download fails; BUKA BROWSER opens the memo's address with
            // idmemo and niplama in a view intent without a type and clears all notifications.
            tunggu(() -> aksi("BUKA BROWSER") != null);
            assertEquals("Download Gagal, BUKA BROWSER", judul(nm.getAllNotifications().get(0)));
            aksi("BUKA BROWSER").send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("null http://server.example/pengolahan/absensisumut/fungsi/pdfMEMO.php?idmemo=2&niplama=" + ANDI + ";", dilihat());
            assertEquals(0, nm.size());
        } finally {
            AbsensiServer.start();
        }
    }
}
