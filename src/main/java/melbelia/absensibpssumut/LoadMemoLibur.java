/*
 * Foreground service that refreshes the local database for the current year from the server in a
 * fixed chain of background tasks: national holidays, absence types, overtime, then memos. Each
 * task requests a server page and parses the returned HTML table rows with jsoup. It clears the
 * matching local rows, then inserts each row, or updates it when the insert reports false. Each
 * onPostExecute broadcasts the action with the finished step's name in the "task" extra, then
 * starts the next task. The year, database handle and NIP are set before the first task and shared
 * by all four, and the service stops itself after the memo step.
 */
package melbelia.absensibpssumut;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import melbelia.absensibpssumut.util.database;

import java.util.Calendar;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadMemoLibur extends Service {
    database db;
    String nip_lama, tahun;
    SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static String action = "LoadMemodanLibur";
    private NotificationManager notificationManager;


    @Override
    public void onCreate() {
        super.onCreate();
        // The year is captured once, as a string, and used both in the requests and in the
        // strftime('%Y', ...) comparisons that pick which rows to delete.
        tahun = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotifikasiService.CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name)).setContentText("Menyinkronkan Data")
                .setSound(null).setSmallIcon(android.R.drawable.ic_popup_sync);

        // From Android 8.0 (API 26) a notification channel must exist before a notification on
        // CHANNEL_ID can be shown; older versions ignore the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NotifikasiService.CHANNEL_ID,
                    "Absensi BPS Sumut", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Absensi BPS Sumut");
            notificationManager.createNotificationChannel(channel);
        }
        // The service is put in the foreground with notification id 212, and the manager is then
        // asked to cancel that same id.
        startForeground(212, builder.build());
        notificationManager.cancel(212);



    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        db = new database(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string is used when no NIP is stored, and that empty value is still sent to the
        // server.
        nip_lama = preferences.getString("nip", "");

        // Only the first task starts here; each later one is started from the previous task's
        // onPostExecute. Another start command begins a second chain.
        new LoadLiburNas().execute();
        return super.onStartCommand(intent, flags, startId);
    }

    private class LoadMemo extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The request gives up after 10000 ms. Any exception, including a timeout, skips
                // the whole block below.
                Connection.Response response = Jsoup.connect(TanggalActivity.url +"listMemo.php?tahun="+tahun).followRedirects(true).data("nip_lama", nip_lama).method(Connection.Method.POST).timeout(10000).execute();
                if (response.statusCode() == 200) {
                    // Rows are deleted only after a 200 response, so when the request fails the
                    // stored memos for the year stay as they were. NIP and year are quoted with
                    // sqlEscapeString.
                    db.Kueri("delete from memo where nip_lama="+DatabaseUtils.sqlEscapeString(nip_lama)+" and strftime('%Y', tanggal)="+DatabaseUtils.sqlEscapeString(tahun)+" ");

                    Document document = response.parse();
                    // Every tr is visited. A row lacking the expected td ids yields empty strings,
                    // which are still passed to insert.
                    Elements rows = document.select("tr");
                    for (Element el : rows) {
                        String id_memo = el.select("td#id_memo").text();
                        String tipe_ketidakhadiran = el.select("td#tipe_ketidakhadiran").text();
                        String keterangan = el.select("td#keterangan").text();
                        String disetujui = el.select("td#disetujui").text();
                        String tgldisetujui = el.select("td#tgldisetujui").text();
                        String tanggal = el.select("td#tgl").text();
                        String arg[] = {id_memo, tipe_ketidakhadiran, keterangan, disetujui, tgldisetujui, nip_lama, tanggal};
                        // When insertMemo returns false the same array goes to updateMemo. Its
                        // order must match what both methods expect.
                        if (!db.insertMemo(arg)) {
                            db.updateMemo(arg);
                        }
                    }
                }
            }catch (Exception e){
                // Even after this stopSelf, doInBackground returns null and onPostExecute still
                // runs, so the broadcast is still sent.
                stopSelf();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            sendBroadcast(new Intent(action).putExtra("task","LoadMemo"));
            // Memos are the last step of the chain, so the service stops here.
            stopSelf();
            super.onPostExecute(o);
        }
    }

    private class LoadLembur extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            try {

                Connection.Response response = Jsoup.connect(TanggalActivity.url +"listLembur.php").followRedirects(true).timeout(10000).data("nip_lama", nip_lama).data("tahun",tahun).method(Connection.Method.POST).execute();
                if (response.statusCode() == 200) {
                    db.Kueri("delete from lembur where nip_lama="+DatabaseUtils.sqlEscapeString(nip_lama)+" and strftime('%Y', tanggal)="+DatabaseUtils.sqlEscapeString(tahun)+" ");
                    Document document = response.parse();
                    Elements rows = document.select("tr");
                    for (Element el : rows) {
                        String jam_mulai = el.select("td#jam_mulai").text();
                        String jam_selesai = el.select("td#jam_selesai").text();
                        // html() keeps the cell's inner markup rather than plain text, so tags in
                        // the output are stored as they are.
                        String output = el.select("td#output").html();
                        String tanggal = el.select("td#tanggal").text();
                        String arg[] = {jam_mulai, jam_selesai, output, tanggal, nip_lama};
                        if (!db.insertLembur(arg)) {
                            db.updateLembur(arg);
                        }
                    }
                }
            }catch (Exception e){
                stopSelf();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            sendBroadcast(new Intent(action).putExtra("task","LoadLembur"));
            // Overtime is followed by memos.
            new LoadMemo().execute();
            super.onPostExecute(o);
        }
    }

    private class LoadTipeKetidakhadiran extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            try {

                // Absence types are not filtered by year or NIP, so every stored type is deleted
                // and reloaded.
                Connection.Response response = Jsoup.connect(TanggalActivity.url +"tipe_ketidakhadiran.php").followRedirects(true).timeout(10000).execute();
                if (response.statusCode() == 200) {

                    db.Kueri("delete from tipe_ketidakhadiran");
                    Document document = response.parse();
                    Elements rows = document.select("tr");
                    for (Element el : rows) {
                        String id = el.select("td#id").text();
                        String kode = el.select("td#ketidakhadiran").text();
                        String nama = el.select("td#nama").text();
                        String keterangan = el.select("td#ket").text();
                        // The id goes last in the array, unlike the order in which the cells are
                        // read.
                        String arg[] = {kode, nama, keterangan, id};
                        if (!db.insertTipeKetidakhadiran(arg)) {
                            db.updateTipeKetidakhadiran(arg);
                        }
                    }
                }
            }catch (Exception e){
                stopSelf();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            sendBroadcast(new Intent(action).putExtra("task","LoadTipeKetidakhadiran"));
            new LoadLembur().execute();
            super.onPostExecute(o);
        }
    }

    private class LoadLiburNas extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                Connection.Response response = Jsoup.connect(TanggalActivity.url +"libur_nasional.php?tahun="+tahun).followRedirects(true).timeout(10000).execute();
                if (response.statusCode() == 200) {
                    // Holidays are matched on tgl_libur for the year and are not filtered by NIP.
                    db.Kueri("delete from liburnas where strftime('%Y', tgl_libur)='"+tahun+"' ");
                    Document document = response.parse();
                    Elements rows = document.select("tr");
                    for (Element el : rows) {
                        String nama = el.select("td#ket").text();
                        String str_tanggal = el.select("td#tgl").text();
                        String arg[] = {nama, str_tanggal};
                        if (!db.insertLiburnas(arg)) {
                            db.updateLiburnas(arg);
                        }
                    }
                }
            }catch (Exception e){
                // A failure still lets onPostExecute start the next step, so one unreachable page
                // does not halt the chain.
                stopSelf();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            sendBroadcast(new Intent(action).putExtra("task","LoadLiburNas"));
            // Holidays are followed by absence types.
            new LoadTipeKetidakhadiran().execute();
            super.onPostExecute(o);
        }
    }



}
