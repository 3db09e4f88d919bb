/*
 * Drives BuatMemoActivity and AbsenFromHome through Robolectric against the stub server. Each test
 * signs in as Andi, runs the data sync and opens the memo screen from the calendar's menu. Results
 * are checked both in the local database after another sync and in the server's own answers.
 * buatMemo covers validation, picking an end date and saving a new memo, ubahMemo edits memo 1,
 * and absenDariRumah checks the rules for clock-in and clock-out times when working from home.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import java.util.Calendar;

import melbelia.absensibpssumut.util.database;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BuatMemoTest extends AppTest {

    /** The calendar of a signed-in Andi after its data sync, and the memo screen its menu opens. */
    private BuatMemoActivity bukaMemo() {
        TanggalActivity kalender = Robolectric.buildActivity(TanggalActivity.class, masuk(ANDI, "andi123")).setup().get();
        // Runs the sync the calendar started, so the local tables the memo screen reads hold the
        // server's seed data.
        sinkron();
        // Taps the menu item with id 7; berikut then asserts that BuatMemoActivity was the
        // activity started.
        shadowOf(kalender).clickMenuItem(7);
        return Robolectric.buildActivity(BuatMemoActivity.class, berikut(BuatMemoActivity.class)).setup().get();
    }

    @Test
    public void buatMemo() throws Exception {
        BuatMemoActivity memo = bukaMemo();
        klik(memo.findViewById(R.id.simpanmemo));
        // Saving with an empty note stops at validation with an error on the field, before any
        // request.
        assertEquals("Jangan Kosong", ((EditText) memo.findViewById(R.id.ketmemo)).getError().toString());

        // An end date three days after today, set through the picker dialog as a user would.
        Calendar akhir = Calendar.getInstance();
        akhir.add(Calendar.DATE, 3);
        klik(memo.findViewById(R.id.tglakhir));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(akhir.get(Calendar.YEAR), akhir.get(Calendar.MONTH), akhir.get(Calendar.DAY_OF_MONTH));
        klik(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(layar(memo).contains("Sampai: " + TanggalActivity.getNamaHari(akhir.getTime())));
        ((EditText) memo.findViewById(R.id.ketmemo)).setText("Urusan keluarga");
        klik(memo.findViewById(R.id.simpanmemo));
        // Saving is asynchronous, and the activity finishes only after the server answers "1", so
        // finishing marks success.
        tunggu(memo::isFinishing);
        assertEquals("Memo Sudah Disimpan", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> new ComponentName(app, LoadMemoLibur.class).equals(i.getComponent())));
        sinkron();
        Cursor rows = new database(app).getReadableDatabase().rawQuery(
                "select id_memo, disetujui from memo where nip_lama=? and keterangan='Urusan keluarga'", new String[]{ANDI});
        assertTrue(rows.moveToFirst());
        // A newly saved memo syncs back as not yet approved.
        assertEquals(0, rows.getInt(1));
        // The server's approval list must also carry the note, so the memo reached the server and
        // not just the local database.
        assertTrue(Jsoup.connect(TanggalActivity.url + "listPersetujuanMemo.php").data("id_bid_bag", "3")
                .data("idprop", "12").data("idkab", "00").post().text().contains("Urusan keluarga"));
    }

    @Test
    public void ubahMemo() throws Exception {
        // Opening the screen once performs the sign-in and the sync; the activity itself is then
        // not needed.
        bukaMemo().finish();
        // Early in January the seed memo lies last year, outside the sync, so memoTahunIni moves
        // it into this year first.
        if (!new database(app).Selek("select 1 from memo where id_memo=1").moveToFirst())
            memoTahunIni(1, "1", "Cuti tahunan untuk acara keluarga", false);
        // The intent's day and date are placeholders, because an edit takes its dates from the
        // stored memo rows.
        BuatMemoActivity memo = Robolectric.buildActivity(BuatMemoActivity.class, new android.content.Intent(app, BuatMemoActivity.class)
                .putExtra("hari", "").putExtra("tgl", TanggalActivity.getDate(new java.util.Date())).putExtra("idmemolama", "1")).setup().get();
        EditText ket = memo.findViewById(R.id.ketmemo);
        assertEquals("Cuti tahunan untuk acara keluarga", ket.getText().toString());
        ket.setText("Cuti tahunan, acara keluarga di Medan");
        klik(memo.findViewById(R.id.simpanmemo));
        tunggu(memo::isFinishing);
        sinkron();
        Cursor rows = new database(app).Selek("select count(*), sum(keterangan='Cuti tahunan, acara keluarga di Medan') from memo where id_memo=1");
        rows.moveToFirst();
        // At least one row exists and every row of memo 1 carries the new note.
        assertTrue(rows.getInt(0) > 0 && rows.getInt(0) == rows.getInt(1));
    }

    private static void pilihJam(AbsenFromHome wfh, int view, int jam, int menit) {
        klik(wfh.findViewById(view));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(jam, menit);
        klik(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void absenDariRumah() throws Exception {
        BuatMemoActivity memo = bukaMemo();
        klik(memo.findViewById(R.id.absenwfh));
        AbsenFromHome wfh = Robolectric.buildActivity(AbsenFromHome.class, berikut(AbsenFromHome.class)).setup().get();
        String tgl = TanggalActivity.getDate(new java.util.Date());
        // The work-from-home screen shows the day name of the date passed to it.
        assertTrue(layar(wfh).contains(TanggalActivity.getNamaHari(TanggalActivity.stringToDate(tgl))));
        klik(wfh.findViewById(R.id.simpanwfh));
        assertTrue(layar(wfh).contains("Jam Masuk Belum Diisi"));
        // 07:45 is rejected as late, 07:05 is accepted, 15:00 is rejected as too early, and 17:00
        // is accepted.
        pilihJam(wfh, R.id.jammasuk, 7, 45);
        assertTrue(layar(wfh).contains("Jam Masuk Jangan Terlambat"));
        pilihJam(wfh, R.id.jammasuk, 7, 5);
        pilihJam(wfh, R.id.jampulang, 15, 0);
        assertTrue(layar(wfh).contains("Jam Pulang Jangan Cepat"));
        pilihJam(wfh, R.id.jampulang, 17, 0);
        assertTrue(layar(wfh).contains("Pulang: 17:00:"));
        klik(wfh.findViewById(R.id.simpanwfh));
        tunggu(wfh::isFinishing);
        // The success message is still on screen once the activity is finishing.
        assertTrue(layar(wfh).contains("Sukses Absen From Home"));
        // The server's attendance record for today must hold both chosen times.
        String absen = Jsoup.connect(TanggalActivity.url + "loadAbsen.php").data("sdate", tgl).data("edate", tgl).data("nip", ANDI).get().text();
        assertTrue(absen, absen.contains(tgl + " 07:05:") && absen.contains(tgl + " 17:00:"));
    }
}
