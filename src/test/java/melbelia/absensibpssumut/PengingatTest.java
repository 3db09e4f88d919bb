/*
 * Tests the attendance reminders: the alarms set after login, what an alarm delivery starts, how a
 * boot restores the alarms and logout clears them, the reminder dialog with its music, vibration,
 * speech and buttons, when a reminder is skipped, and LoadMemoLibur's sync of holidays, absence
 * types, overtime and memos against the local server. Helpers read Robolectric's records: jadwal
 * the scheduled alarms, bunyi and dibuka the queues of started services and activities, which they
 * drain so each call sees only new starts, and baris one value from the app's database through the
 * shared db.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import melbelia.absensibpssumut.util.database;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import stub.server.AbsensiServer;

public class PengingatTest extends AppTest {
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    final String hariIni = TanggalActivity.getDate(new Date());
    final database db = new database(app);

    /** The alarms set, as "HH:mm tipe," in the order of the day. */
    String jadwal() {
        // A TreeSet sorts the entries, and zero-padded HH:mm makes text order equal time order;
        // two alarms with the same minute and tipe collapse into one entry.
        TreeSet<String> s = new TreeSet<>();
        // The trigger time is shown in the default time zone; an alarm at 07:01 whose intent has
        // tipe Masuk adds "07:01 Masuk,".
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            s.add(new SimpleDateFormat("HH:mm ").format(new Date(a.triggerAtTime)) + shadowOf(a.operation).getSavedIntent().getStringExtra("tipe") + ",");
        return String.join("", s);
    }

    /** Delivers an alarm's PendingIntent; returns the services it started, with their tipe. */
    String bunyi(PendingIntent alarm) throws Exception {
        alarm.send();
        // Idling the main looper lets the broadcast run, so the services it starts are recorded
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        // Draining the queue leaves it empty for the next call; names come out as
        // ".SinkronisasiData Masuk," and a service started without tipe shows "null".
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            s.append(i.getComponent().getShortClassName()).append(' ').append(i.getStringExtra("tipe")).append(',');
        return s.toString();
    }

    /** Starts the reminder check as the alarm does. */
    SinkronisasiData cek(String tipe) {
        // Returns the service instance so a test can ask whether it stopped itself.
        return Robolectric.buildService(SinkronisasiData.class, new Intent(app, SinkronisasiData.class).putExtra("tipe", tipe))
                .create().startCommand(0, 1).get();
    }

    /** The app's activities started since the last look. */
    String dibuka() {
        StringBuilder s = new StringBuilder();
        // Intents with no component are skipped, so only explicit starts of the app's own
        // activities are listed.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) s.append(i.getComponent().getShortClassName());
        return s.toString();
    }

    String baris(String sql) {
        Cursor c = db.Selek(sql);
        // Gives the first column of the first row, or "" when the query returns no rows.
        return c.moveToFirst() ? c.getString(0) : "";
    }

    @Test
    public void alarmPengingat() throws Exception {
        masuk(BUDI, "budi123");
        assertEquals("07:01 Masuk,07:11 Masuk,07:22 Masuk,07:35 Masuk,07:50 Masuk,08:25 Masuk,16:05 Pulang,16:15 Pulang,"
                + "16:32 Pulang,16:45 Pulang,17:01 Pulang,18:01 Pulang,", jadwal());
        // Any Masuk alarm serves; the first one in Robolectric's list is taken and redelivered in
        // each step below.
        PendingIntent pagi = shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> "Masuk".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("tipe"))).findFirst().get().operation;
        int hari = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The expectation follows the test machine's weekday: on Saturday or Sunday a delivery
        // starts nothing, on other days LoadMemoLibur first.
        String muat = hari == Calendar.SATURDAY || hari == Calendar.SUNDAY ? "" : ".LoadMemoLibur null,";
        // On a weekday with no holiday, memo or changed preference, the delivery also starts the
        // Masuk check.
        assertEquals(muat + (muat.isEmpty() ? "" : ".SinkronisasiData Masuk,"), bunyi(pagi));
        // A national holiday dated today keeps the check from starting, though LoadMemoLibur still
        // runs.
        db.insertLiburnas(new String[] {"Libur", hariIni});
        assertEquals(muat, bunyi(pagi));
        db.Kueri("delete from liburnas");
        // A memo for BUDI dated today suppresses the check in the same way.
        db.insertMemo(new String[] {"9", "1", "Cuti", "0", "", BUDI, hariIni});
        assertEquals(muat, bunyi(pagi));
        db.Kueri("delete from memo");
        // With sinkron false only the check is dropped.
        pref.edit().putBoolean("sinkron", false).commit();
        assertEquals(muat, bunyi(pagi));
        // With every preference cleared the delivery starts nothing at all, not even
        // LoadMemoLibur.
        pref.edit().clear().commit();
        assertEquals("", bunyi(pagi));
    }

    @Test
    public void bootDanLogout() throws Exception {
        Intent kalender = masuk(ANDI, "andi123");
        PackageManager pm = app.getPackageManager();
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        // Login leaves BootReceiver enabled so a reboot can restore the alarms.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        String semua = jadwal();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation); // reboot
        // After the alarms are gone, the boot broadcast must rebuild exactly the schedule saved in
        // semua.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(semua, jadwal());
        TanggalActivity k = Robolectric.buildActivity(TanggalActivity.class, kalender).setup().get();
        // Logout through menu item 6 must disable BootReceiver, so no boot recreates alarms, and
        // leave no alarm set; the disable is polled for.
        shadowOf(k).clickMenuItem(6);
        tunggu(() -> pm.getComponentEnabledSetting(boot) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals("", jadwal());
        selesai();
    }

    @Test
    public void pengingatAbsen() {
        masuk(BUDI, "budi123");
        // acakmusik false with a colon-separated filemusik list makes the first path, pagi.mp3,
        // the one played; volume 0.6 means sixty percent.
        pref.edit().putBoolean("musik", true).putBoolean("acakmusik", false).putString("filemusik", "/sdcard/Music/pagi.mp3:/x.mp3")
                .putBoolean("suara", true).putFloat("volume", 0.6f).commit();
        List<MediaPlayer> musik = new ArrayList<>();
        // Giving every source empty media info lets ShadowMediaPlayer accept any path; the create
        // listener keeps each player so later steps index them in order.
        ShadowMediaPlayer.setMediaInfoProvider(sumber -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((p, s) -> musik.add(p));
        AudioManager audio = app.getSystemService(AudioManager.class);
        ShadowVibrator getar = shadowOf(app.getSystemService(Vibrator.class));
        // The stream volume before the reminder, which closing it must restore.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        SinkronisasiData s = cek("Masuk");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test completes the engine's initialisation itself through the listener the shadow
        // captured, so the spoken greeting can run.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tunggu(() -> dialog().contains("Hari ini Anda belum melakukan Absen Masuk."));
        // The check synced attendance before deciding, so BUDI's handkey rows are now present.
        assertTrue(Integer.parseInt(baris("select count(*) from handkey where nip_lama='" + BUDI + "'")) > 0);
        assertEquals("/sdcard/Music/pagi.mp3", shadowOf(musik.get(0)).getSourceUri().toString());
        assertTrue(musik.get(0).isPlaying() && getar.isVibrating());
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Diberitahukan kepada saudara Budi Santoso."));
        // The stream is set to sixty percent of its maximum with integer division: a maximum of 15
        // gives 15 * 60 / 100 = 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // LIHAT opens MainActivity and ends everything the reminder started: the service, speech,
        // music, vibration and the raised volume.
        tombol("LIHAT");
        assertEquals(".MainActivity", dibuka());
        assertTrue(shadowOf(s).isStoppedBySelf() && shadowOf(tts).isShutdown());
        assertFalse(musik.get(0).isPlaying() || getar.isVibrating());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With acakmusik true the chosen file list is not used; the second player plays the
        // bundled R.raw.nada.
        pref.edit().putBoolean("suara", false).putBoolean("acakmusik", true).commit();
        cek("Pulang");
        tunggu(() -> dialog().contains("Hari ini Anda belum melakukan Absen Pulang."));
        assertEquals(R.raw.nada, shadowOf(musik.get(1)).getSourceResId());
        tombol("SETTING");
        assertEquals(".Settings", dibuka());
        s = cek("Masuk");
        tunggu(() -> dialog().contains("Absen Masuk"));
        // TUTUP only closes: the service stops and no activity is opened.
        tombol("TUTUP");
        assertTrue(shadowOf(s).isStoppedBySelf() && dialog().isEmpty());
        assertEquals("", dibuka());

        String hilang = "/sdcard/Music/dihapus.mp3";
        // A missing music file makes the player throw FileNotFoundException; the reminder dialog
        // must still appear.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(hilang)), new FileNotFoundException(hilang));
        pref.edit().putBoolean("acakmusik", false).putString("filemusik", hilang).commit();
        cek("Masuk");
        tunggu(() -> dialog().contains("Absen Masuk"));
    }

    @Test
    public void pengingatTidakPerlu() {
        masuk(BUDI, "budi123");
        db.insertHandkey(new String[] {BUDI, hariIni + " 07:10:00", "Masuk"});
        // With a Masuk record for today the check stops itself at once without syncing, so handkey
        // keeps its single row.
        assertTrue(shadowOf(cek("Masuk")).isStoppedBySelf());
        assertEquals("1", baris("select count(*) from handkey"));
        // notif false silences the dialog, but the Pulang check still syncs, changing the handkey
        // count, before it stops itself.
        pref.edit().putBoolean("notif", false).commit();
        SinkronisasiData pulang = cek("Pulang");
        tunggu(() -> shadowOf(pulang).isStoppedBySelf());
        assertTrue(dialog().isEmpty());
        assertFalse(baris("select count(*) from handkey").equals("1"));
        // With the server down, the failed sync shows notification 411; finally restarts the
        // server so later tests have it.
        AbsensiServer.stop();
        try {
            cek("Pulang");
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            tunggu(() -> "Gagal Sinkronisasi Absen.\nHidupkan Internet di HP Anda"
                    .equals(shadowOf(nm).getNotification(411).extras.getString("android.text")));
        } finally {
            AbsensiServer.start();
        }
    }

    @Test
    public void sinkronData() throws Exception {
        masuk(ANDI, "andi123");
        // Waits for the broadcasts set off by login, so they end before the receiver below starts
        // collecting tasks.
        tunggu(() -> shadowOf(app).getBroadcastIntents().size() > 0);
        List<String> tugas = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tugas.add(intent.getStringExtra("task"));
            }
        }, new IntentFilter(LoadMemoLibur.action));
        String tahun = hariIni.substring(0, 4), url = TanggalActivity.url;
        // An overtime row from last year must survive the sync; only this year's rows are compared
        // with the server.
        db.insertLembur(new String[] {"16:00:00", "17:30:00", "Lembur tahun lalu", (Integer.parseInt(tahun) - 1) + "-12-01", ANDI});
        LoadMemoLibur s = Robolectric.buildService(LoadMemoLibur.class).create().startCommand(0, 1).get();
        tunggu(() -> tugas.size() == 4);
        // One run broadcasts its four tasks in this order, then the service stops itself.
        assertEquals("[LoadLiburNas, LoadTipeKetidakhadiran, LoadLembur, LoadMemo]", tugas.toString());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("Lembur tahun lalu", baris("select output from lembur where strftime('%Y', tanggal)<'" + tahun + "'"));
        // The server's counts, read from its pages as table cells or rows, joined by spaces in the
        // same order as the query below.
        String server = Jsoup.connect(url + "libur_nasional.php?tahun=" + tahun).get().select("td#tgl").size() + " "
                + Jsoup.connect(url + "tipe_ketidakhadiran.php").get().select("td#id").size() + " "
                + Jsoup.connect(url + "listLembur.php").data("nip_lama", ANDI, "tahun", tahun).post().select("tr").size() + " "
                + Jsoup.connect(url + "listMemo.php?tahun=" + tahun).data("nip_lama", ANDI).post().select("tr").size();
        // SQLite's || joins the four local counts into one string, so one assertion compares all
        // of them.
        String jumlah = "select (select count(*) from liburnas)||' '||(select count(*) from tipe_ketidakhadiran)||' '||"
                + "(select count(*) from lembur where strftime('%Y', tanggal)='" + tahun + "')||' '||(select count(*) from memo)";
        assertEquals(server, baris(jumlah));
        assertEquals("Hari Kemerdekaan Republik Indonesia", baris("select keterangan from liburnas where tgl_libur='" + tahun + "-08-17'"));
        assertEquals("CT Cuti Tahunan", baris("select ketidakhadiran||' '||nama from tipe_ketidakhadiran where tipe_ketidakhadiran=1"));

        AbsensiServer.stop();
        try {
            // A second run with the server down still reports four tasks, eight in all, and leaves
            // the stored counts unchanged.
            Robolectric.buildService(LoadMemoLibur.class).create().startCommand(0, 1);
            tunggu(() -> tugas.size() == 8);
            assertEquals(server, baris(jumlah));
        } finally {
            AbsensiServer.start();
        }
    }
}
