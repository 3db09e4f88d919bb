package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import melbelia.absensibpssumut.util.database;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.AbsensiServer;

/** What every test shares: the server stand-in at its seed, and waiting as the host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String BUDI = "340011111", SITI = "340022222", ANDI = "340033333";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void server() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false);
        // Robolectric resets Android's singletons for each test; material's Snackbar queue is reset here, as a new process has it.
        java.lang.reflect.Field snackbar = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbar.setAccessible(true);
        snackbar.set(null, null);
        AbsensiServer.start();
        AbsensiServer.reset();
    }

    /** Runs the main looper while the app's background threads work, until cond holds. */
    static void tunggu(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps a view and lets what it posted run, as a finger's tap does. */
    static void klik(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's AsyncTasks run one after another on a real thread, as AsyncTask.execute does; kerja counts those not done. */
    static final AtomicInteger kerja = new AtomicInteger();
    static final ExecutorService latar = Executors.newSingleThreadExecutor();

    @Before
    public void asyncTask() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            kerja.incrementAndGet();
            latar.execute(() -> {
                try {
                    task.run();
                } finally {
                    kerja.decrementAndGet();
                }
            });
        });
    }

    /** Waits until no AsyncTask runs or waits, and what they posted has run. */
    @After
    public void selesaiSemua() {
        selesai();
    }

    static void selesai() {
        tunggu(() -> kerja.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Every text a view tree shows, a line each. */
    static String teks(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView && view.isShown()) s.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(teks(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    static String layar(Activity activity) {
        return teks(activity.getWindow().getDecorView());
    }

    /** Waits until the activity shows that text, the host's clock running meanwhile (a Snackbar waits for the one before it). */
    static void muncul(Activity activity, String t) {
        tunggu(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return layar(activity).contains(t);
        });
    }

    /** Signs in on MainActivity as the user does; returns the intent that opens the calendar. */
    Intent masuk(String nip, String pass) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.nip_lama)).setText(nip);
        ((EditText) main.findViewById(R.id.password)).setText(pass);
        main.findViewById(R.id.button).performClick();
        Intent[] next = {null};
        tunggu(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(TanggalActivity.class.getName()));
        return next[0];
    }

    /** The next activity the app started, checked to be of that class. */
    Intent berikut(Class<?> kelas) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(kelas.getName(), next.getComponent().getClassName());
        return next;
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : teks(d.getWindow().getDecorView());
    }

    /** A shown text view with that text in the tree, or null. */
    static View cari(View v, String t) {
        if (v instanceof TextView && v.isShown() && t.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = cari(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }

    /** Signs in and opens the calendar, as Android would, once it has loaded. */
    TanggalActivity kalender(String nip, String pass) {
        TanggalActivity k = Robolectric.buildActivity(TanggalActivity.class, masuk(nip, pass)).setup().get();
        selesai();
        return k;
    }

    /** Runs the data sync the app started last, as the host runs a started service. */
    void sinkron() {
        Intent s;
        do s = shadowOf(app).getNextStartedService(); while (s.getComponent() == null);
        assertEquals(LoadMemoLibur.class.getName(), s.getComponent().getClassName());
        Robolectric.buildService(LoadMemoLibur.class, s).create().startCommand(0, 1);
        selesai();
    }

    /** The calendar's view of that day (found through the library's DayView.getDate), or null. */
    static View cariHari(View v, com.prolificinteractive.materialcalendarview.CalendarDay day) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = cariHari(((ViewGroup) v).getChildAt(i), day);
            if (r != null) return r;
        }
        try {
            java.lang.reflect.Method m = v.getClass().getMethod("getDate");
            m.setAccessible(true);
            return v.getVisibility() == View.VISIBLE && day.equals(m.invoke(v)) ? v : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The local rows of a seed memo; early in January the memo lies last year, out of the sync, so the server first moves
     * it to this year's last working day and the sync runs again.
     */
    Cursor memoTahunIni(int id, String tipe, String ket, boolean setujui) throws IOException {
        LocalDate d = LocalDate.now();
        while (d.getDayOfWeek().getValue() > 5 || new database(app).Selek("select 1 from liburnas where tgl_libur='" + d + "'").moveToFirst())
            d = d.getDayOfYear() > 1 ? d.minusDays(1) : d.plusDays(1);
        Jsoup.connect(TanggalActivity.url + "simpanMemo.php").data("niplama", ANDI).data("idmemolama", "" + id).data("tipe_ketidakhadiran", tipe)
                .data("keterangan", ket).data("sdate", d.toString()).data("edate", d.toString()).post();
        if (setujui) Jsoup.connect(TanggalActivity.url + "setujuiMemo1.php").data("idmemo", "" + id).data("niplama", ANDI).post();
        Robolectric.buildService(LoadMemoLibur.class).create().startCommand(0, 1);
        selesai();
        Cursor c = new database(app).Selek("select tanggal from memo where id_memo=" + id);
        assertTrue(c.moveToFirst());
        return c;
    }

    /** Taps the button with that text in the dialog shown last. */
    static void tombol(String t) {
        klik(cari(ShadowDialog.getLatestDialog().getWindow().getDecorView(), t));
    }

    /** One external storage path for the whole run, emptied for each test, Downloads inside it as on a device
     * (FileProvider keeps the roots it first read). */
    @Before
    public void kartuSD() {
        java.io.File sd = new java.io.File("target/sdcard").getAbsoluteFile();
        kosongkan(sd);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(sd.toPath());
    }

    static void kosongkan(java.io.File dir) {
        java.io.File[] isi = dir.listFiles();
        for (int i = 0; isi != null && i < isi.length; i++) {
            kosongkan(isi[i]);
            isi[i].delete();
        }
    }
}
