/*
 * Robolectric tests of TanggalActivity, the attendance calendar, signed in as the ANDI account
 * against the server at TanggalActivity.url. Before each test the current year's holidays are read
 * from that server into libur, and w(n) and hariLibur() use them to pick the days whose marks and
 * day sheets are checked. Most tests open the calendar through buka(), reach a day with hari(d),
 * which turns the calendar to that day's month, and then read its marks with tanda(v) or tap it
 * through lembar(d) or lembur(d, ...). Days outside the current year make hari return null, and
 * their checks are skipped.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import melbelia.absensibpssumut.util.database;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.AbsensiServer;

public class KalenderTest extends AppTest {
    /**
     * Fixed when the test object is built; every expected day and the rekap heading are taken
     * relative to it.
     */
    private final LocalDate kini = LocalDate.now();
    /**
     * Holiday date to its description, kept sorted so hariLibur() can walk back with floorKey and
     * lowerKey; it holds only the current year's rows.
     */
    private final TreeMap<LocalDate, String> libur = new TreeMap<>();
    private TanggalActivity k;

    @Before
    public void libur() throws IOException {
        // Each table row with a td#tgl cell gives one holiday: the tgl text is parsed as an ISO
        // date and ket becomes its description. A date that does not parse throws and fails the
        // setup.
        for (Element r : Jsoup.connect(TanggalActivity.url + "libur_nasional.php").data("tahun", "" + kini.getYear()).get().select("tr:has(td#tgl)"))
            libur.put(LocalDate.parse(r.select("td#tgl").text()), r.select("td#ket").text());
    }

    /** The seed's w-N: the N-th working day before today. */
    private LocalDate w(int n) {
        LocalDate d = kini;
        // Each of the n steps goes back at least one day and keeps going while the day is Saturday
        // or Sunday (getValue 6 or 7) or a holiday. Example: today is Monday with no holidays
        // near, so w(1) steps to Sunday, then Saturday, and stops on Friday; w(0) is today itself.
        // Holidays of the previous year are not in libur, so early in January such days count as
        // working.
        for (int i = 0; i < n; i++) do d = d.minusDays(1); while (d.getDayOfWeek().getValue() > 5 || libur.containsKey(d));
        return d;
    }

    /** The last holiday on a weekday up to today. */
    private LocalDate hariLibur() {
        // floorKey gives the latest holiday on or before today, then lowerKey steps back past
        // those on a weekend; null when the year has none yet.
        LocalDate d = libur.floorKey(kini);
        while (d != null && d.getDayOfWeek().getValue() > 5) d = libur.lowerKey(d);
        return d;
    }

    private void wfh(LocalDate d, String pulang) throws IOException {
        Jsoup.connect(TanggalActivity.url + "absenWorkFromHome.php").data("niplama", ANDI).data("tanggal", d.toString())
                .data("jammasuk", "07:20:00").data("jampulang", pulang).post();
    }

    /** Andi's calendar, after the data sync it starts has run. */
    private void buka() {
        // setup() takes the activity to the resumed state, and k keeps it for the view lookups of
        // the other helpers.
        k = Robolectric.buildActivity(TanggalActivity.class, masuk(ANDI, "andi123")).setup().get();
        sinkron();
    }

    /** The day's view, the calendar turned to its month with its arrows; null when out of the calendar's year. */
    private View hari(LocalDate d) {
        if (d == null || d.getYear() != kini.getYear()) return null;
        MaterialCalendarView cv = k.findViewById(R.id.calendarView);
        // Months are compared zero-based, as CalendarDay keeps them. Each pass taps the first
        // child of cv's first child when the target is earlier and its third child when later,
        // then runs selesai(), until the difference is zero. Example: target March (index 2) while
        // May (index 4) shows gives beda -2, so the first child is tapped twice.
        for (int beda; (beda = d.getMonthValue() - 1 - cv.getCurrentDate().getMonth()) != 0; selesai())
            klik(((ViewGroup) cv.getChildAt(0)).getChildAt(beda < 0 ? 0 : 2));
        // cariHari looks the day up in the month now shown, with the same zero-based month.
        return cariHari(cv, CalendarDay.from(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth()));
    }

    /** The marks a day shows: "titik rrggbb" a dot, "huruf rrggbb" the number's colour, "tebal" bold. */
    private static String tanda(View day) {
        CharSequence t = ((TextView) day).getText();
        // c carries the paint colour out of the anonymous Canvas, since an inner class can only
        // capture an effectively final variable; the array stays final while its slot changes.
        int[] c = {0};
        Canvas kanvas = new Canvas() {
            @Override
            public void drawCircle(float x, float y, float r, Paint p) {
                c[0] = p.getColor();
            }
        };
        StringBuilder s = new StringBuilder();
        // Every span on the text is reported in the order getSpans returns them, so callers test
        // the result with contains rather than equality.
        for (Object o : SpannableString.valueOf(t).getSpans(0, t.length(), Object.class)) {
            if (o instanceof StyleSpan) s.append(" tebal");
            // The mask drops the alpha byte, so an opaque colour 0xff14a30f prints as 14a30f.
            if (o instanceof ForegroundColorSpan) s.append(String.format(" huruf %06x", ((ForegroundColorSpan) o).getForegroundColor() & 0xffffff));
            if (o instanceof DotSpan) {
                ((DotSpan) o).drawBackground(kanvas, new Paint(), 0, 0, 0, 0, 0, t, 0, 0, 0);
                s.append(String.format(" titik %06x", c[0] & 0xffffff));
            }
        }
        return s.toString();
    }

    /** Pulls the calendar down with a finger; the spinner's animation end, which Robolectric never delivers to a view, is handed on. */
    private void tarik() throws ReflectiveOperationException {
        ViewGroup r = k.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        // One gesture at x 150, all with timestamp t: down at y 50, moves to 80 and then 400, up
        // at 400, a drag of 350 pixels down from the start.
        for (int[] g : new int[][]{{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
            r.dispatchTouchEvent(MotionEvent.obtain(t, t, g[0], 150, g[1], 0));
        Method akhir = View.class.getDeclaredMethod("onAnimationEnd");
        akhir.setAccessible(true);
        // The spinner is whichever of the layout's first two children is not R.id.root;
        // onAnimationEnd is reached by reflection because it is protected on View.
        akhir.invoke(r.getChildAt(r.getChildAt(0) == k.findViewById(R.id.root) ? 1 : 0));
        selesai();
    }

    @Test
    public void bulanIni() throws Exception {
        buka();
        // The heading must start with 'Rekap Absensi ' and the current month and year, the month
        // name written in the in_ID locale.
        assertTrue(((TextView) k.findViewById(R.id.textRekap)).getText().toString()
                .startsWith("Rekap Absensi " + new SimpleDateFormat("MMMM yyyy", new Locale("in", "ID")).format(new Date())));
        // Each pair is a day and a mark that tanda must contain; besides working days counted back
        // by w(n), it holds the last weekday holiday and the latest Saturday on or before today.
        Object[][] kasus = {{w(1), "huruf 0000ff tebal"}, {w(2), "huruf 0000ff tebal"}, {w(6), "titik 0000ff"}, {w(9), "titik ffff00"},
                {w(5), "titik 14a30f"}, {w(8), "titik 14a30f"}, {hariLibur(), "huruf ff0000 tebal"},
                {kini.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)), "huruf ff0000"}, {w(4), "titik ff0000"}};
        for (Object[] c : kasus) {
            View v = hari((LocalDate) c[0]);
            // Days in another year, or a null hariLibur(), give a null view and are skipped; the
            // failure message shows the date and the marks found.
            if (v != null) assertTrue(c[0] + tanda(v), tanda(v).contains((String) c[1]));
        }
        // The synced local database must hold the w(1) handkey row at 08:05:12 labelled Masuk.
        Cursor absen = new database(app).Selek("select keterangan from handkey where nip_lama='" + ANDI + "' and waktu='" + w(1) + " 08:05:12'");
        // When w(1) lies in the previous year the row is not looked for; otherwise moveToFirst
        // must succeed before getString reads the cursor.
        assertTrue(w(1).getYear() < kini.getYear() || absen.moveToFirst() && absen.getString(0).equals("Masuk"));

        // A work-from-home record for w(4), posted on the server and pulled in by tarik(), must
        // clear that day's 'titik ff0000' mark; the check passes when w(4) is out of this year.
        wfh(w(4), "16:10:00");
        tarik();
        View v = hari(w(4));
        assertTrue(v == null || !tanda(v).contains("titik ff0000"));
    }

    @Test
    public void terlambatDanProfil() {
        Robolectric.buildActivity(TanggalActivity.class, masuk(ANDI, "andi123")).setup();
        // The ANDI sign-in opens the calendar without sending on to another screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Clearing prefs between the three openings makes each start from a fresh sign-in.
        pref.edit().clear().commit();
        Robolectric.buildActivity(TanggalActivity.class, masuk(SITI, "siti123")).setup();
        // For SITI the calendar goes on to SiapaTerlambat.
        berikut(SiapaTerlambat.class);
        pref.edit().clear().commit();
        Intent kalender = masuk(ANDI, "andi123");
        // telp is blanked after masuk(...) has returned and before the activity is set up, so the
        // calendar reads an empty phone number, shows the toast and sends on to UbahProfil.
        pref.edit().putString("telp", "").commit();
        Robolectric.buildActivity(TanggalActivity.class, kalender).setup();
        assertEquals("Mohon Lengkapi Dulu Data Anda", ShadowToast.getTextOfLatestToast());
        berikut(UbahProfil.class);
    }

    /** Taps the day: what its sheet shows, then the sheet is closed; null when the day can't be reached. */
    private String lembar(LocalDate d) {
        View v = hari(d);
        if (v == null) return null;
        klik(v);
        String s = dialog();
        // The sheet is closed and selesai() run before returning, so the loop's next tap starts
        // from the bare calendar.
        ShadowDialog.getLatestDialog().cancel();
        selesai();
        return s;
    }

    @Test
    public void lembarHari() {
        buka();
        LocalDate libur1 = hariLibur();
        Object[][] kasus = {{w(1), ": Andi Pratama", ": 340033333", "Masuk", ": 08:05:12", "Pulang"},
                {libur1, "Libur: " + (libur1 == null ? "" : libur.get(libur1))},
                {w(6), "Cuti Tahunan : Cuti tahunan untuk acara keluarga", "Memo Belum Disetujui", "UBAH MEMO"},
                {w(9), "Dinas Luar : Dinas luar ke BPS Kabupaten Deli Serdang", "Memo Telah Disetujui", "CETAK MEMO"},
                {w(4), "Tidak ada absen", "BUAT MEMO"}, {w(3), "Handkey Tidak Lengkap", "BUAT MEMO"},
                {kini.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)), "LIBUR"},
                {w(5), "Anda Lembur Selama 1 Jam", "BUAT LEMBUR"}, {w(8), "Anda Lembur Selama", "Mengolah data Susenas", "UBAH LEMBUR"}};
        for (Object[] c : kasus) {
            String s = lembar((LocalDate) c[0]);
            // Every string after the date must appear in the sheet text; s is null for a day hari
            // cannot reach, and that case is skipped.
            for (int i = 1; s != null && i < c.length; i++) assertTrue(s, s.contains((String) c[i]));
        }
    }

    private static EditText isian(View v) {
        // Depth-first: children are searched before the view itself and the first EditText found
        // wins; null when there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText r = isian(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    private void lembur(LocalDate d, String kerja) {
        klik(hari(d));
        tombol("BUAT LEMBUR");
        // The first EditText in the overtime dialog receives the work description.
        isian(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(kerja);
        tombol("SIMPAN");
        selesai();
    }

    @Test
    public void simpanLembur() throws IOException {
        LocalDate d = w(5);
        // When w(5) lies in the previous year, today is used instead and given a work-from-home
        // record ending 17:40.
        if (d.getYear() < kini.getYear()) wfh(d = kini, "17:40:00");
        buka();
        // Turns the calendar to d's month while the server is still running.
        hari(d);
        AbsensiServer.stop();
        // With the server stopped the save fails and the screen shows the failure text.
        lembur(d, "Rekap data");
        assertTrue(layar(k).contains("Lembur Gagal Disimpan"));
        AbsensiServer.start();
        // For today the work-from-home record is posted again after the restart, before the second
        // save.
        if (d.equals(kini)) wfh(d, "17:40:00");
        lembur(d, "Rekap data Sakernas\nEntri data");
        assertTrue(layar(k).contains("Lembur Sudah Disimpan"));
        // After sinkron() the day sheet must show the two-line work text and offer UBAH LEMBUR.
        sinkron();
        String s = lembar(d);
        assertTrue(s, s.contains("Rekap data Sakernas\nEntri data") && s.contains("UBAH LEMBUR"));

        // First working day from the 10th of last month: if the 10th is a Saturday, lalu moves on
        // to Monday the 12th unless that is a holiday.
        LocalDate lalu = kini.minusMonths(1).withDayOfMonth(10);
        while (lalu.getDayOfWeek().getValue() > 5 || libur.containsKey(lalu)) lalu = lalu.plusDays(1);
        // In January lalu lies in the previous year, which hari cannot reach and whose holidays
        // are not loaded, so the test ends here.
        if (lalu.getYear() < kini.getYear()) return;
        wfh(lalu, "17:40:00");
        lembur(lalu, "Rekap bulan lalu");
        assertTrue(layar(k).contains("Lembur Sudah Disimpan"));
        // Saving in last month leaves the heading on lalu's month; java.sql.Date.valueOf turns the
        // LocalDate into a Date that SimpleDateFormat can format.
        assertTrue(((TextView) k.findViewById(R.id.textRekap)).getText().toString().startsWith("Rekap Absensi "
                + new SimpleDateFormat("MMMM yyyy", new Locale("in", "ID")).format(java.sql.Date.valueOf(lalu))));
    }

    @Test
    public void logout() {
        buka();
        AbsensiServer.stop();
        // Menu item 6 with the server down gives a toast starting 'Error: ', and the activity
        // stays open.
        shadowOf(k).clickMenuItem(6);
        selesai();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertFalse(k.isFinishing());
        AbsensiServer.start();
        // With the server up the same item opens MainActivity and leaves prefs, dynamic shortcuts
        // and scheduled alarms empty.
        shadowOf(k).clickMenuItem(6);
        selesai();
        berikut(MainActivity.class);
        assertTrue(k.isFinishing() && pref.getAll().isEmpty());
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void kembali() {
        buka();
        // Back is sent as a down then an up event; tunggu waits until the activity is finishing.
        k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tunggu(k::isFinishing);
    }
}
