/*
 * Shows the current user's leave records for this year and lets the user download printable PDF
 * forms. onCreate wires a swipe-refresh list to loadListCutiPribadi. That task posts the stored
 * nip and the year to the server, parses the returned HTML table with Jsoup, and refills memos and
 * itemAdapter together, so list positions index into memos. Tapping a row opens a bottom sheet
 * whose print button runs cetakMemo on a background task, and a registered receiver reloads the
 * list on a matching broadcast. cetakMemo and cetakLembur share one flow: build a URL, post a
 * starting notification with a cancel action, start the download, then rewrite that notification
 * from the listener callbacks.
 */
package melbelia.absensibpssumut;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.marcoscg.dialogsheet.DialogSheet;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;

import melbelia.absensibpssumut.adapter.Memo;

import ir.siaray.downloadmanagerplus.classes.Downloader;
import ir.siaray.downloadmanagerplus.enums.DownloadReason;
import ir.siaray.downloadmanagerplus.interfaces.DownloadListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The list state belongs to the activity, while the public static download helpers below use only
 * their parameters and the static namaBerkas and downloadNotifikasi, so they run from any Context
 * passed in.
 */
public class RekapCuti extends AppCompatActivity {
    /**
     * Rows shown on screen; fastAdapter wraps this single item adapter and is the adapter set on
     * the RecyclerView, so clearing or adding here updates the list.
     */
    private ItemAdapter itemAdapter = new ItemAdapter();
    private FastAdapter fastAdapter = FastAdapter.with(itemAdapter);
    SwipeRefreshLayout reload;
    boolean error;
    RecyclerView listMemo;
    /**
     * Copy of the rows in itemAdapter, in the same order; the click handler reads the tapped
     * record from here by adapter position, so the two lists must always be cleared and filled
     * together.
     */
    List<Memo> memos = new ArrayList<>();
    /**
     * Default shared preferences; its "nip" entry is sent as niplama when loading, and a missing
     * entry sends an empty string.
     */
    SharedPreferences preferences;
    /**
     * Held so onDestroy unregisters the very instance that onCreate registered.
     */
    private Resiver resiver;

    /**
     * Value of the "task" extra that makes Resiver reload the list; other tasks are ignored.
     */
    public static String MEMO_DISETUJUI = "MEMO_DISETUJUI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persetujuan_memo);
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes this
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Cuti Tahun Ini");
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        reload = findViewById(R.id.refresh);
        listMemo = findViewById(R.id.listMemo);
        // Vertical and not reversed, so row order on screen matches the order rows came from the
        // server.
        listMemo.setLayoutManager(new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false));
        reload.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        listMemo.setAdapter(fastAdapter);
        fastAdapter.withSelectable(true);
        // Looks up the tapped record in memos by position, which lines up with itemAdapter because
        // onPostExecute fills both from the same list.
        fastAdapter.withOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick(View v, IAdapter adapter, IItem item, int position) {
                String namauser =memos.get(position).getNamauser();
                String niplama =memos.get(position).getNiplamauser();
                String idmemo =memos.get(position).getIdmemo();
                String ketmemo =memos.get(position).getKetmemo();
                final String sdate =memos.get(position).getSdate();
                final String edate =memos.get(position).getEdate();
                final DialogSheet bottomDialog = new DialogSheet(RekapCuti.this);
                bottomDialog.setTitle(namauser);
                // The message is the note, a newline, then the day names for the start and end
                // dates, each converted through TanggalActivity's string-to-date and day-name
                // helpers.
                bottomDialog.setMessage(ketmemo+"\n"+TanggalActivity.getNamaHari(TanggalActivity.stringToDate(sdate))+" sd. "+TanggalActivity.getNamaHari(TanggalActivity.stringToDate(edate)));
                bottomDialog.setPositiveButton("CETAK FORM", new DialogSheet.OnPositiveClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cetakMemo is started from a background AsyncTask; idmemo must be decimal
                        // digits, since Integer.parseInt throws NumberFormatException otherwise,
                        // inside that task.
                        new AsyncTask() {

                            @Override
                            protected Object doInBackground(Object[] objects) {
                                cetakMemo(Integer.parseInt(idmemo),ketmemo,niplama,reload,RekapCuti.this);
                                return null;
                            }
                        }.execute();
                    }
                });
                bottomDialog.setNegativeButton("TUTUP", new DialogSheet.OnNegativeClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomDialog.dismiss();
                    }
                });
                bottomDialog.show();
                return false;
            }
        });
        // Each pull-to-refresh starts a new loading task; the task itself turns the spinner on in
        // onPreExecute and off in onPostExecute.
        reload.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new loadListCutiPribadi().execute();
            }
        });
        // First load when the screen opens, without waiting for a pull gesture.
        new loadListCutiPribadi().execute();
        // Listens for LoadMemoLibur.action broadcasts for the whole life of the activity; the
        // matching unregister in onDestroy keeps the receiver from leaking with the activity.
        registerReceiver(resiver = new Resiver(),new IntentFilter(LoadMemoLibur.action));
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        super.onDestroy();
        //unregister receiver
        unregisterReceiver(resiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow arrives as android.R.id.home and simply closes the screen.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the list off the main thread in three steps: onPreExecute empties both lists and
     * shows the spinner, doInBackground collects rows into its own cuti list, and onPostExecute,
     * back on the main thread, publishes them. Collecting into cuti keeps memos and itemAdapter
     * out of the worker thread's hands.
     */
    private class loadListCutiPribadi extends AsyncTask{
        List<Memo> cuti = new ArrayList<>();
        /**
         * Set only when the request throws IOException; the loop cannot throw it, so on failure
         * cuti stays empty and onPostExecute shows an empty list plus a Snackbar.
         */
        boolean error;

        @Override
        protected void onPreExecute() {
            reload.setRefreshing(true);
            // Clearing here, before the request, removes stale rows while the spinner runs.
            memos.clear();
            itemAdapter.clear();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Posts niplama from preferences and tahun as the current calendar year in decimal
                // text, waits up to 10000 ms and follows redirects; any network or HTTP failure
                // lands in the IOException branch.
                Document doc = Jsoup.connect(TanggalActivity.url+"listCutiPribadi.php")
                        .timeout(10000)
                        .followRedirects(true)
                        .data("niplama",preferences.getString("nip","")).data("tahun", Calendar.getInstance().get(Calendar.YEAR)+"")
                        .post();
                // Each tr element yields one Memo, its cells found by id; a row lacking a cell,
                // such as a header row, gets an empty string for that field because Jsoup's text()
                // of an empty selection is empty.
                for (Element element : doc.select("tr")) {
                    String idMemo = element.select("td#id_memo").text();
                    String jenisCuti = element.select("td#jeniscuti").text();
                    String nipLama = element.select("td#niplama").text();
                    String keterangan = element.select("td#keterangan").text();
                    String sdate = element.select("td#sdate").text();
                    String edate = element.select("td#edate").text();

                    // Argument order is id, leave type, niplama, note, start date, end date,
                    // matching the cell ids read above.
                    cuti.add(new Memo(idMemo,jenisCuti,nipLama,keterangan,sdate,edate));
                }
            } catch (IOException e) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Replaces both lists with the fetched rows in the same order, so a tapped position
            // maps to the right record.
            memos.clear();
            memos.addAll(cuti);
            itemAdapter.clear();
            itemAdapter.add(memos);
            reload.setRefreshing(false);
            // The flag only adds the Snackbar; the list and spinner are updated either way.
            if (error)
                Snackbar.make(findViewById(R.id.root), "Data Gagal Dimuat", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads the list when another screen broadcasts with task MEMO_DISETUJUI; the broadcast must
     * carry extras with a "task" string, or the equals call throws NullPointerException.
     */
    private class Resiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getString("task").equals(MEMO_DISETUJUI)) {
                //do your update
                new loadListCutiPribadi().execute();
            }
        }
    }

    /**
     * Downloads the PDF form for one memo into the public Downloads folder, named after ketMemo,
     * and reports progress in a notification. Steps run in order: build the URL and file names,
     * create the shared builder and the downloader with its listener, post the starting
     * notification with a cancel button, then start; the listener rewrites that notification as
     * the download runs, completes or fails.
     */
    public static void cetakMemo(final int idMemo, final String ketMemo, String niplama, final SwipeRefreshLayout progress,
                                 final Context context) {

        // The query carries idmemo and niplama; this one string serves as the download URL, the
        // downloader token and the browser fallback link.
        final String link = "http://server.example/pengolahan/absensisumut/fungsi/pdfMEMO.php?"
                +"idmemo="+String.valueOf(idMemo)+
                "&niplama="+niplama
                ;

        // Both setDestinationDir and the file opened in onComplete use this directory with
        // fileName, so the two must stay in agreement.
        final String pathfile  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // namaBerkas turns a note such as "Cuti 1/2" into "Cuti 1_2.pdf", so the name cannot point
        // into a subdirectory.
        final String fileName = namaBerkas(ketMemo+".pdf");
        final String shortFileName ;
        // Titles longer than 22 characters keep the first 18 plus "...": "Cuti Tahunan
        // Januari.pdf" (24 characters) becomes "Cuti Tahunan Janua...".
        if (fileName.length() > 22) {
            shortFileName = fileName.substring(0, 18) + "...";
        } else {
            shortFileName = fileName;
        }
        final File file = new File(pathfile,fileName);
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is shared by the starting notification and every listener callback; each
        // callback edits it and posts it again.
        final NotificationCompat.Builder mBuilder = downloadNotifikasi(context,mNotificationManager);
        final Downloader downloader = Downloader.getInstance(context)
                .setUrl(link)
                .setListener(new DownloadListener() {
                    // Notification id for every update of this download, taken from
                    // Downloader.getDownloadId for the link when the listener is built; reusing
                    // one id makes each notify replace the previous notification instead of adding
                    // another.
                    private final int downloadId = (int) Downloader.getDownloadId(context, link);

                    @Override
                    public void onComplete(int Downid) {
                        // Removes the running notification, then clears the builder's actions so
                        // the BATALKAN button added before start does not remain beside BUKA FILE.
                        mNotificationManager.cancel(downloadId);
                        mBuilder.mActions.clear();
                        //Buat action untuk buka file
                        Intent openIntent = new Intent(context, ActionReceiver.class);
                        // ActionReceiver gets the file name, folder and notification id, enough to
                        // rebuild the file path and dismiss this notification.
                        openIntent.setAction(NotifikasiService.ACTION_BUKAMEMO);
                        openIntent.putExtra("fileName", fileName);
                        openIntent.putExtra("pathfile", pathfile);
                        openIntent.putExtra("idnotif", downloadId);
                        // Request code downloadId with FLAG_UPDATE_CURRENT means a later matching
                        // intent replaces these extras instead of leaving stale ones.
                        PendingIntent pOpenIntent = PendingIntent.getBroadcast(context,
                                downloadId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pOpenIntent);
                        mBuilder.addAction(R.drawable.open, "BUKA FILE", pOpenIntent);

                        // Not ongoing and auto-cancelling, so the user can swipe it away or have
                        // it vanish on tap; setProgress(0, 0, false) removes the bar.
                        mBuilder.setContentText("Download Selesai")
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setContentTitle(fileName)
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setProgress(0, 0, false);

                        mNotificationManager.notify(downloadId, mBuilder.build());

                        try {
                            // Opens the saved PDF at once: the MIME type is guessed from the .pdf
                            // suffix, the file is exposed through a FileProvider whose authority
                            // must match the manifest entry, read permission goes to the viewer,
                            // and NEW_TASK is required because context need not be an Activity.
                            Intent viewIntent =new Intent(Intent.ACTION_VIEW);
                            String mimType = URLConnection.guessContentTypeFromName(file.getName());
                            Uri uri = FileProvider.getUriForFile(context, "melbelia.absensibpssumut.provider", file);
                            viewIntent.setDataAndType(uri, mimType);
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(viewIntent);
                        }catch (Exception ex){
                            // Failures such as no app for the type, or a file outside the
                            // provider's configured paths, are shown as a Toast with the exception
                            // text.
                            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Pending, paused and cancelled states change nothing here, so the
                    // notification keeps its last content.
                    @Override
                    public void onPending(int Downid, int state, int detail) {
                    }

                    @Override
                    public void onRunning(int percent, int total, int m, float speeds) {
                        String speedType;

                        // speeds is a float and keeps fractions: 2560 bytes per second is at least
                        // 1024 but under 1048576, so it becomes 2.5 with "Kb/s".
                        if (speeds >= 1024 * 1024) {
                            speeds /= 1024 * 1024;
                            speedType = "Mb/s";

                        } else if (speeds >= 1024) {
                            speeds /= 1024;
                            speedType = "Kb/s";

                        } else {
                            speedType = "b/s";
                        }
                        String dlSize;
                        // total and m are ints, scaled by the unit total reaches, so both use one
                        // unit and the bar ratio holds; integer division truncates, e.g. total
                        // 3500000 and m 1200000 become 3 and 1 with "Mb".
                        if (total >= 1024 * 1024) {
                            dlSize = "Mb";
                            total /= 1024 * 1024;
                            m /= 1024 * 1024;
                        } else if (total >= 1024) {
                            dlSize = "Kb";
                            total /= 1024;
                            m /= 1024;
                        } else {
                            dlSize = "b";
                        }
                        // setProgress takes maximum then current; with the numbers above the bar
                        // stands at 1 of 3, the text reads "2.5Kb/s | 1Mb/3Mb", and the title adds
                        // the library's percent after the short name.
                        mBuilder.setProgress(Math.round(total), Math.round(m), false)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentTitle(shortFileName + " " + percent + "%")
                                .setOngoing(true)
                                .setAutoCancel(false)
                                .setContentText(speeds + "" + speedType + " | " + Math.round(m) + dlSize + "/" + Math.round(total) + dlSize);
                        mNotificationManager.notify(downloadId, mBuilder.build());
                    }

                    @Override
                    public void onPause(int Downid, DownloadReason reason, int id, int detail) {
                    }

                    @Override
                    public void onCancel(int Downid, int detail) {
                    }

                    @Override
                    public void onFail(int Downid, DownloadReason reason, int id, int detail) {
                        // Same swap as on completion: the running notification and its cancel
                        // action go, replaced by a BUKA BROWSER action that hands ActionReceiver
                        // the link and notification id.
                        mNotificationManager.cancel(downloadId);
                        mBuilder.mActions.clear();
                        //Buat action untuk buka browser
                        Intent openIntent = new Intent(context, ActionReceiver.class);
                        openIntent.setAction(NotifikasiService.ACTION_OPENBROWSER);
                        openIntent.putExtra("idnotif", downloadId);
                        openIntent.putExtra("link", link);
                        // Request code downloadId + 1 differs from the open intent's downloadId.
                        PendingIntent pOpenIntent = PendingIntent.getBroadcast(context,
                                downloadId + 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(pOpenIntent);
                        mBuilder.addAction(R.drawable.ic_openbrowser, "BUKA BROWSER", pOpenIntent);

                        // Ends as a dismissable warning with no progress bar, titled with the full
                        // file name.
                        mBuilder.setContentText("Download Gagal")
                                .setSmallIcon(android.R.drawable.stat_sys_warning)
                                .setContentTitle(fileName)
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setProgress(0, 0, false);
                        mNotificationManager.notify(downloadId, mBuilder.build());
                    }
                })
                .setToken(link)
                .setAllowedOverRoaming(true)
                .setAllowedOverMetered(true)
                .setVisibleInDownloadsUi(true)
                .setDestinationDir(pathfile, fileName)
                .setNotificationTitle("notificationTitle")
                .setDescription("description")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setKeptAllDownload(true);

        // Cancel action posted before start; it carries the notification id and the link as
        // "token", the same value passed to setToken, so ActionReceiver gets the token this
        // download was set up with.
        final Intent cancelIntent = new Intent(context, ActionReceiver.class);
        cancelIntent.setAction(NotifikasiService.ACTION_CANCELDOWNLOADMEMO);
        cancelIntent.putExtra("idnotif", (int) Downloader.getDownloadId(context, link));
        cancelIntent.putExtra("token", link);
        final PendingIntent pCancelIntent = PendingIntent.getBroadcast(context,
                (int) Downloader.getDownloadId(context, link) + 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The cancel intent is also the tap action, so touching the starting notification sends
        // the cancel broadcast too.
        mBuilder.setContentIntent(pCancelIntent);
        mBuilder.addAction(R.drawable.cancel1, "BATALKAN", pCancelIntent);

        // setProgress(0, 0, true) shows an indeterminate bar until the first onRunning call gives
        // real sizes; ongoing keeps it from being swiped away.
        mBuilder.setProgress(0, 0, true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(shortFileName)
                .setContentText("Memulai Download")
                .setOngoing(true)
                .setAutoCancel(false);
        // Posted under the id from Downloader.getDownloadId for the link, the same call the
        // listener uses for its updates.
        mNotificationManager.notify((int) Downloader.getDownloadId(context, link), mBuilder.build());

        // Started last, after the listener and starting notification exist, so the first callback
        // updates a notification already on screen.
        downloader.start();

    }

    /**
     * Same download-and-notify flow as cetakMemo, for an overtime report chosen by month, year and
     * niplama, with the file named from namafile. It reuses the memo intent actions, so
     * ActionReceiver handles open, browser and cancel the same way for both reports.
     */
    public static void cetakLembur(String namafile, String bln, String thn, String niplama, final SwipeRefreshLayout progress,
                                 final Context context) {

        // The query carries bulan, tahun and niplama as given; this string is again the URL, token
        // and browser fallback link.
        final String link = "http://server.example/pengolahan/absensisumut/fungsi/pdfLembur.php?"
                +"bulan="+bln+
                "&tahun="+thn+
                "&niplama="+niplama
                ;

        final String pathfile  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // A caller name containing "/" is sanitised the same way as a memo note.
        final String fileName = namaBerkas(namafile +".pdf");
        final String shortFileName ;
        // Same 22-character limit as cetakMemo: longer names keep 18 characters plus "...".
        if (fileName.length() > 22) {
            shortFileName = fileName.substring(0, 18) + "...";
        } else {
            shortFileName = fileName;
        }
        final File file = new File(pathfile,fileName);
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = downloadNotifikasi(context,mNotificationManager);
        final Downloader downloader = Downloader.getInstance(context)
                .setUrl(link)
                .setListener(new DownloadListener() {
                    // Shared notification id for start, progress, completion and failure of this
                    // report's download.
                    private final int downloadId = (int) Downloader.getDownloadId(context, link);

                    @Override
                    public void onComplete(int Downid) {
                        mNotificationManager.cancel(downloadId);
                        // Clearing actions first leaves BUKA FILE as the only button once the
                        // download ends.
                        mBuilder.mActions.clear();
                        //Buat action untuk buka file
                        Intent openIntent = new Intent(context, ActionReceiver.class);
                        openIntent.setAction(NotifikasiService.ACTION_BUKAMEMO);
                        openIntent.putExtra("fileName", fileName);
                        openIntent.putExtra("pathfile", pathfile);
                        openIntent.putExtra("idnotif", downloadId);
                        PendingIntent pOpenIntent = PendingIntent.getBroadcast(context,
                                downloadId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pOpenIntent);
                        mBuilder.addAction(R.drawable.open, "BUKA FILE", pOpenIntent);

                        mBuilder.setContentText("Download Selesai")
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setContentTitle(fileName)
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setProgress(0, 0, false);

                        // Reposted after the cancel above, now as a finished, dismissable
                        // notification.
                        mNotificationManager.notify(downloadId, mBuilder.build());

                        try {
                            Intent viewIntent =new Intent(Intent.ACTION_VIEW);
                            String mimType = URLConnection.guessContentTypeFromName(file.getName());
                            Uri uri = FileProvider.getUriForFile(context, "melbelia.absensibpssumut.provider", file);
                            viewIntent.setDataAndType(uri, mimType);
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(viewIntent);
                        }catch (Exception ex){
                            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPending(int Downid, int state, int detail) {
                    }

                    @Override
                    public void onRunning(int percent, int total, int m, float speeds) {
                        String speedType;

                        // Same scaling as cetakMemo: over 1048576 bytes per second shows Mb/s,
                        // over 1024 Kb/s, otherwise b/s.
                        if (speeds >= 1024 * 1024) {
                            speeds /= 1024 * 1024;
                            speedType = "Mb/s";

                        } else if (speeds >= 1024) {
                            speeds /= 1024;
                            speedType = "Kb/s";

                        } else {
                            speedType = "b/s";
                        }
                        String dlSize;
                        // The unit is chosen from total and applied to m as well, so a 900 KB
                        // report shows, for example, "450Kb/900Kb".
                        if (total >= 1024 * 1024) {
                            dlSize = "Mb";
                            total /= 1024 * 1024;
                            m /= 1024 * 1024;
                        } else if (total >= 1024) {
                            dlSize = "Kb";
                            total /= 1024;
                            m /= 1024;
                        } else {
                            dlSize = "b";
                        }
                        mBuilder.setProgress(Math.round(total), Math.round(m), false)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentTitle(shortFileName + " " + percent + "%")
                                .setOngoing(true)
                                .setAutoCancel(false)
                                .setContentText(speeds + "" + speedType + " | " + Math.round(m) + dlSize + "/" + Math.round(total) + dlSize);
                        mNotificationManager.notify(downloadId, mBuilder.build());
                    }

                    @Override
                    public void onPause(int Downid, DownloadReason reason, int id, int detail) {
                    }

                    @Override
                    public void onCancel(int Downid, int detail) {
                    }

                    @Override
                    public void onFail(int Downid, DownloadReason reason, int id, int detail) {
                        // Failure swaps the cancel button for a browser fallback that receives the
                        // report link.
                        mNotificationManager.cancel(downloadId);
                        mBuilder.mActions.clear();
                        //Buat action untuk buka browser
                        Intent openIntent = new Intent(context, ActionReceiver.class);
                        openIntent.setAction(NotifikasiService.ACTION_OPENBROWSER);
                        openIntent.putExtra("idnotif", downloadId);
                        openIntent.putExtra("link", link);
                        PendingIntent pOpenIntent = PendingIntent.getBroadcast(context,
                                downloadId + 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(pOpenIntent);
                        mBuilder.addAction(R.drawable.ic_openbrowser, "BUKA BROWSER", pOpenIntent);

                        mBuilder.setContentText("Download Gagal")
                                .setSmallIcon(android.R.drawable.stat_sys_warning)
                                .setContentTitle(fileName)
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setProgress(0, 0, false);
                        // Same id as every other update, so this warning replaces the progress
                        // notification.
                        mNotificationManager.notify(downloadId, mBuilder.build());
                    }
                })
                .setToken(link)
                .setAllowedOverRoaming(true)
                .setAllowedOverMetered(true)
                .setVisibleInDownloadsUi(true)
                .setDestinationDir(pathfile, fileName)
                .setNotificationTitle("notificationTitle")
                .setDescription("description")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setKeptAllDownload(true);

        // Uses the memo cancel action, so ActionReceiver treats report downloads the same way.
        final Intent cancelIntent = new Intent(context, ActionReceiver.class);
        cancelIntent.setAction(NotifikasiService.ACTION_CANCELDOWNLOADMEMO);
        cancelIntent.putExtra("idnotif", (int) Downloader.getDownloadId(context, link));
        cancelIntent.putExtra("token", link);
        final PendingIntent pCancelIntent = PendingIntent.getBroadcast(context,
                (int) Downloader.getDownloadId(context, link) + 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pCancelIntent);
        mBuilder.addAction(R.drawable.cancel1, "BATALKAN", pCancelIntent);

        mBuilder.setProgress(0, 0, true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(shortFileName)
                .setContentText("Memulai Download")
                .setOngoing(true)
                .setAutoCancel(false);
        // Starting notification for the report; the download begins right after.
        mNotificationManager.notify((int) Downloader.getDownloadId(context, link), mBuilder.build());

        downloader.start();

    }
    /**
     * Replaces "/", the platform separator and NUL with "_", so the result is a single file name
     * with no path parts; other characters pass through unchanged.
     */
    private static String namaBerkas(String nama) {
        return nama.replace('/', '_').replace(File.separatorChar, '_').replace('\0', '_');
    }

    /**
     * Returns a fresh builder on NotifikasiService.CHANNEL_ID with high priority, progress
     * category, public lock-screen visibility, no sound and a zero-length vibration pattern. On
     * API 26 and up it also creates that channel, since Android does not display notifications
     * posted to a channel that does not exist; creating an existing channel again does not add a
     * second one.
     */
    public static NotificationCompat.Builder downloadNotifikasi(Context context, NotificationManager mNotificationManager) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NotifikasiService.CHANNEL_ID)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher_round))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setVibrate(new long[]{0L})
                        .setSound(null)
                        .setColor(context.getResources().getColor(R.color.colorAccent))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = NotifikasiService.CHANNEL_ID;
            CharSequence name = "Absensi BPS Sumut";
            String description = "Absensi BPS Sumut";
            // High importance on the channel matches the builder's high priority, which only older
            // API levels read.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);

            mNotificationManager.createNotificationChannel(mChannel);
        }
        return mBuilder;
    }
}
