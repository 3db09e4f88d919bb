/*
 * Foreground service that checks whether today's attendance record of the type named in the start
 * intent exists. When it is missing, the service refreshes the local handkey table from the
 * attendance machine page. If the record is still missing, it alerts the user with a dialog over
 * the lock screen plus optional music, speech and vibration. onStartCommand waits for text to
 * speech to initialise when speech is enabled, then calls cekAbsen, which either stops the service
 * or starts SinkronisasiAbsen. Each dialog button and onDestroy go through stopSemuaFungsi, which
 * restores the volume saved in onCreate.
 */
package melbelia.absensibpssumut;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import melbelia.absensibpssumut.util.database;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SinkronisasiData extends Service
{
    database db;
    SharedPreferences pref;
    private TextToSpeech tts;
    String idprop,idkab,nip,uid;
    MediaPlayer mp;
    private Date currentDate;
    private AlertDialog dialog;
    private SinkronisasiAbsen sinkronisasiAbsen;
    NotificationManager notificationManager;
    private String nama;
    AudioManager am;
    /**
     * Music stream volume captured in onCreate. The alert raises the volume, and this value is put
     * back when the music completes or in stopSemuaFungsi.
     */
    int volume_level;
    private Vibrator mVibrate;
    /**
     * Attendance type from the start intent, matched against the keterangan column and used in the
     * dialog and the spoken text.
     */
    String tipe;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The service goes foreground at once with notification id 411. The failure notice later
        // reuses that id, so it replaces this one.
        startForeground(411, makeNotif("Menyinkronkan Absen", notificationManager,getApplicationContext()));

        db = new database(getApplicationContext());
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volume_level=am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Converts a volume preference stored as a 0 to 1 float into the integer percent that
        // buatDialogNotifikasi reads.
        ubahPrefVolume(pref);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, as on a restart by the system, skips the check and stops the service.
        if (intent!=null)
        {
            // The intent must carry extras. A missing "tipe" gives an empty string, which matches
            // only rows whose keterangan is empty.
            tipe=intent.getExtras().getString("tipe","");
            uid = pref.getString("uid", "");
            nip = pref.getString("nip", "");
            nama = pref.getString("nama", "");
            idprop = pref.getString("idprop", "12");
            idkab = pref.getString("idkab", "00");

            // Captured once per start, so the check before the sync and the check after it use the
            // same day.
            currentDate=Calendar.getInstance().getTime();

            if (pref.getBoolean("suara",false))
            {
                // Each start command creates an engine, so any previous one is shut down first.
                if (tts!=null) tts.shutdown();
                // cekAbsen is called from the init callback on every outcome, so tts exists before
                // bicara can run. A specific engine package is requested.
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int i)
                    {
                        if (i == TextToSpeech.SUCCESS)
                        {
                            try
                            {
                                // Sets an Indonesian locale and a slower rate; if either call
                                // throws, the check still proceeds.
                                tts.setLanguage(new Locale("in", "ID"));
                                tts.setSpeechRate(0.7f);

                                cekAbsen();
                            } catch (Exception e)
                            {
                                cekAbsen();
                            }
                        } else
                        {
                            showToast("tts fail");
                            cekAbsen();
                        }
                    }
                },"com.google.android.tts");
            } else
            {
                cekAbsen();
            }

        } else
        {
            stopForeground(true);
            stopSelf();
        }

        // The base implementation returns START_STICKY for modern target SDKs, so the system may
        // recreate the service and deliver the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Looks for a handkey row on today's date (date(waktu) is SQLite's date function) for this nip
     * and type. If none is found, the sync starts; otherwise the service stops with nothing to
     * show.
     */
    private void cekAbsen()
    {
        String tgl = TanggalActivity.getDate(currentDate);
        Cursor cur = db.Selek("select * from handkey where date(waktu)='"+tgl+"' and nip_lama='" + nip + "' and keterangan='"+tipe+"' ");
        if (!cur.moveToFirst())
        {
            cur.close();
            sinkronisasiAbsen = new SinkronisasiAbsen();
            sinkronisasiAbsen.execute();
        } else
        {
            cur.close();
            stopForeground(true);
            stopSelf();
        }
    }

    private class SinkronisasiAbsen extends AsyncTask
    {
        String err;
        /**
         * Starts true, so any exception leaves it set; only finishing the loop clears it.
         */
        boolean error=true;
        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                // Redirects are followed. The page is read as an HTML table whose first tr is a
                // header.
                Document doc = Jsoup.connect(TanggalActivity.url + "loadMesinAbsen.php")
                        .followRedirects(true).data("idprop", idprop).data("idkab", idkab).data("uid", uid).get();

                int baris = 0;
                for (Element ell : doc.select("tr"))
                {

                    // baris pertama adalah header tabel
                    if (baris > 0)
                    {

                        // Cells 3 and 4 hold the time and Masuk or Pulang. A row with fewer than
                        // five cells throws; the loop then ends and failure is reported, though rows
                        // inserted before it remain.
                        String waktu = ell.select("td").get(3).text();
                        String keterangan = ell.select("td").get(4).text();

                        String[] values = {nip, waktu, keterangan};
                        // Every row is stored under the logged-in nip, not a value read from the
                        // table.
                        db.insertHandkey(values);
                    }

                    baris++;

                }
                error=false;
            } catch (Exception e)
            {
                error=true;
                err=e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object)
        {
            // On failure, the foreground notice is removed and a failure notice is posted under
            // the same id with notify, so it is no longer tied to the service's foreground state.
            if (error)
            {
                stopForeground(true);
                stopSelf();
                notificationManager.notify(411, makeNotif("Gagal Sinkronisasi Absen.\nHidupkan Internet di HP Anda", notificationManager,getApplicationContext()));

            } else {
                String tgl = TanggalActivity.getDate(currentDate);
                // Repeats the cekAbsen query; a row that arrived with the sync ends the service
                // quietly.
                Cursor cur = db.Selek("select * from handkey where date(waktu)='"+tgl+"' and nip_lama='" + nip + "' and keterangan='"+tipe+"' ");
                if (!cur.moveToFirst())
                {
                    cur.close();
                    // The notif preference defaults to true. When it is off, the service just
                    // stops, and destroying it also removes the foreground notice.
                    if (pref.getBoolean("notif", true))
                    {
                        buatDialogNotifikasi();
                    } else stopSelf();
                } else {
                    cur.close();
                    stopForeground(true);
                    stopSelf();
                }
            }
            super.onPostExecute(object);
        }
    }

    /**
     * Starts each enabled alert (music and speech off by default, vibration on), raises the music
     * volume, and shows a dialog whose three buttons all end the service.
     */
    private void buatDialogNotifikasi()
    {
        if (pref.getBoolean("musik",false)) playMusik();
        if (pref.getBoolean("suara",false)) bicara();
        if (pref.getBoolean("getar",true)) bergetar();

        // The percent of the maximum, rounded up: with a max of 15, 80 gives 12 and 70 gives 11.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * pref.getInt("volume",80) / 100.0), 0);

        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        b.setIcon(R.mipmap.ic_launcher_round);
        b.setTitle(getString(R.string.app_name));
        b.setMessage("Pemberitahuan:\nHari ini Anda belum melakukan Absen "+tipe+". Segeralah melakukan Absen.");
        // Not cancelable, so a button is the only way out, and each button runs stopSemuaFungsi.
        b.setCancelable(false);
        b.setNegativeButton("TUTUP", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface diax, int i)
            {
                diax.dismiss();
                stopSemuaFungsi();
                stopForeground(true);
                stopSelf();
            }
        });
        b.setPositiveButton("LIHAT", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface diax, int i)
            {
                Intent absen = new Intent(getApplicationContext(), MainActivity.class);
                // A service is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                absen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(absen);

                diax.dismiss();
                stopSemuaFungsi();
                stopForeground(true);
                stopSelf();
            }
        });
        b.setNeutralButton("SETTING", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface diax, int i)
            {
                // Migrates the volume preference again before the settings screen reads it.
                ubahPrefVolume(pref);
                Intent absen = new Intent(getApplicationContext(), Settings.class);
                absen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(absen);

                diax.dismiss();
                stopSemuaFungsi();
                stopForeground(true);
                stopSelf();
            }
        });
        dialog = b.create();

        Window v=dialog.getWindow();
        // These flags let the dialog wake the screen and appear over the lock screen.
        v.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        // A service has no activity window, so the dialog needs a system window type:
        // TYPE_APPLICATION_OVERLAY from Android O, TYPE_SYSTEM_ALERT before. Both require the
        // draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else v.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        dialog.show();

    }

    /**
     * Speaks a reminder with the current time. Calendar.HOUR is the 12-hour field, so 14:05 is
     * spoken as jam 2 lebih 5. It relies on tts created in onStartCommand, which happens only when
     * the "suara" preference was true at that moment.
     */
    private void bicara()
    {
        Calendar cal = Calendar.getInstance();
        int jam = cal.get(Calendar.HOUR);
        int menit = cal.get(Calendar.MINUTE);
        String waktu="";
        // Any type other than "Masuk" is spoken with "sore".
        if (tipe.equals("Masuk")) waktu="pagi"; else waktu="sore";

        String morning_msg="Diberitahukan kepada saudara " + nama.trim() + ". Sudah jam " + jam + " lebih " + menit + " menit " + waktu + ", anda belum melakukan absen "+tipe.trim().toLowerCase()+". Segeralah untuk melakukan absen. Pesan ini disampaikan oleh aplikasi absensi BPS sumut buatan mas budi santoso";

        // The four-argument speak exists from Lollipop; older versions use the three-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            tts.speak(morning_msg, TextToSpeech.QUEUE_FLUSH, null, null);
        else tts.speak(morning_msg, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * filemusik holds colon-separated URIs, and only the first is used. An empty preference splits
     * into one empty string, so it falls back to a random raw resource just like the shuffle
     * branch.
     */
    private void playMusik()
    {
        boolean isacak=pref.getBoolean("acakmusik",true);
        String path=pref.getString("filemusik", "");
        String[] paths = path.split(":");

        if (!isacak)
        {
            if (!paths[0].isEmpty())
            {
                mp = MediaPlayer.create(getApplicationContext(), Uri.parse(paths[0]));
            }else {
                // Collects every resource id in R.raw by reflection. With no raw resources,
                // nextInt(0) throws IllegalArgumentException.
                Field[] fields = R.raw.class.getFields();
                int[] rawIds = new int[fields.length];
                for (int count = 0; count < fields.length; count++)
                {
                    try
                    {
                        rawIds[count] = fields[count].getInt(fields[count]);
                    } catch (IllegalAccessException e) {}
                }
    
                Random random = new Random();
                int length = rawIds.length;
                int randomNumber = random.nextInt(length);
    
                mp = MediaPlayer.create(getApplicationContext(), rawIds[randomNumber]);
            }

        } else
        {
            Field[] fields = R.raw.class.getFields();
            int[] rawIds = new int[fields.length];
            for (int count = 0; count < fields.length; count++)
            {
                try
                {
                    rawIds[count] = fields[count].getInt(fields[count]);
                } catch (IllegalAccessException e) {}
            }

            Random random = new Random();
            int length = rawIds.length;
            int randomNumber = random.nextInt(length);

            mp = MediaPlayer.create(getApplicationContext(), rawIds[randomNumber]);
        }

        // MediaPlayer.create returns null when the source cannot be prepared, leaving only the
        // other alerts.
        if (mp == null) return;
        mp.setVolume(0.8f, 0.8f);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Puts back the volume saved in onCreate once the track ends.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
            }
        });
        try
        {
            mp.start();
        } catch (Exception e)
        {
            showToast(e.toString());
        }
    }

    private void bergetar()
    {
        // The pattern runs once, 8900 ms in total, of which 8000 ms vibrate.
        mVibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 800, 200, 1200, 300, 2000, 400, 4000}; //nilai pertama - delay sebelum getar, lalu bergantian waktu getar dan waktu jeda sebelum getar kembali
        mVibrate.vibrate(pattern, -1);  //pattern berisi kumpulan nilai (milisecond) diatas. Angka -1 disini berarti pola tidak berulang
    }

    private void showToast(String isi)
    {
        Toast.makeText(getApplicationContext(), isi, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy()
    {
        stopSemuaFungsi();

        super.onDestroy();
    }

    /**
     * Builds the minimum-priority notification used for both the foreground notice and the failure
     * notice. On Android O and later it also registers the channel; registering an existing id
     * again does not create a second channel.
     */
    public static Notification makeNotif(String text, NotificationManager notif,Context context)
    {
        Notification notification = new NotificationCompat.Builder(context, NotifikasiService.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setTicker(text)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_cap_jempol)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setLights(Color.RED, 800, 500)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setAutoCancel(true)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(NotifikasiService.CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            notif.createNotificationChannel(mChannel);
        }

        return notification;
    }
    
    /**
     * A float strictly between 0 and 1 is rewritten as a rounded integer percent, so 0.8 becomes
     * 80. Once an int is stored, getFloat throws ClassCastException, which is swallowed, so later
     * calls change nothing.
     */
    public static void ubahPrefVolume(SharedPreferences pref)
    {
        try
        {
            float volfloat = pref.getFloat("volume", 0.80f);
            // ubah nilai volume float (0-1) menjadi persen
            if (volfloat > 0 && volfloat < 1)
            {
                pref.edit().putInt("volume", Math.round((volfloat * 100))).apply();
            }
        } catch (Exception e) {}
    }
    
    /**
     * Restores the volume and releases every alert resource. It is reachable from each dialog
     * button and from onDestroy, so it can run twice, and mp is set to null so the player is not
     * released twice.
     */
    private void stopSemuaFungsi()
    {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
        if (tts!=null) {tts.stop(); tts.shutdown();}
        if (mp!=null) {mp.stop(); mp.release(); mp = null;}
        if (mVibrate!=null) {mVibrate.cancel();}
        // The sync is cancelled only while it is running.
        if (sinkronisasiAbsen != null && sinkronisasiAbsen.getStatus() == AsyncTask.Status.RUNNING) sinkronisasiAbsen.cancel(true);
        if (dialog!=null && dialog.isShowing()) dialog.dismiss();
    }

}
