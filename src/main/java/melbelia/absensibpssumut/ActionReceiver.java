/*
 * Handles the broadcasts fired by notification actions, identified by NotifikasiService action
 * constants. It first cancels the notification named by "idnotif", then acts on the intent's
 * action. It can approve a memo through the background SetujuiMemo post, download one through
 * RekapCuti.cetakMemo, open a downloaded file through FileProvider, cancel a download by token, or
 * open a link in a browser. The Context is kept in a field so the async task can still show toasts
 * and broadcast once onReceive has returned.
 */
package melbelia.absensibpssumut;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ir.siaray.downloadmanagerplus.classes.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.jsoup.Jsoup;

public class ActionReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive and read later by SetujuiMemo.onPostExecute.
     */
    Context context;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        // A missing "idnotif" extra gives 0, which is passed to cancel as is.
        int idnotif = intent.getExtras().getInt("idnotif", 0);
        mNotificationManager.cancel(idnotif);
        if (intent.getAction().equals(NotifikasiService.ACTION_SETUJUIMEMO)) {
            String idmemo = intent.getExtras().getString("idmemo", "");
            String niplama = intent.getExtras().getString("niplama", "");
            new SetujuiMemo().execute(idmemo, niplama);
        }
        if (intent.getAction().equals(NotifikasiService.ACTION_UNDUHMEMO)) {
            String idmemo = intent.getExtras().getString("idmemo", "");
            String niplama = intent.getExtras().getString("niplama", "");
            String ketmemo = intent.getExtras().getString("ketmemo", "");
            // idmemo must hold a decimal integer, since Integer.parseInt throws otherwise.
            RekapCuti.cetakMemo(Integer.parseInt(idmemo), ketmemo, niplama, null, context);
        }
        if (intent.getAction().equals(NotifikasiService.ACTION_BUKAMEMO)) {
            String fileName = intent.getExtras().getString("fileName", "");
            String pathfile = intent.getExtras().getString("pathfile", "");
            File file = new File(pathfile, fileName);
            try {
                Intent openFile = new Intent(Intent.ACTION_VIEW);
                // MIME type is guessed from the file extension. The authority string must match
                // the provider declared for the app, and the read-grant flag lets the viewing app
                // open the content URI.
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                Uri hasil = FileProvider.getUriForFile(context, "melbelia.absensibpssumut.provider", file);
                openFile.setDataAndType(hasil, mime);
                openFile.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is required when starting an activity from a receiver's non-activity
                // Context.
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openFile);
            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }

        }
        if (intent.getAction().equals(NotifikasiService.ACTION_CANCELDOWNLOADMEMO)) {
            String tokenidDownloadManager = intent.getExtras().getString("token");
            Downloader.getInstance(context).cancel(tokenidDownloadManager);
        }
        // No action beyond the notification cancel done above.
        if (intent.getAction().equals(NotifikasiService.ACTION_CLOSE)) {
        }

        if (intent.getAction().equals(NotifikasiService.ACTION_OPENBROWSER)) {
            String url = intent.getExtras().getString("link");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse(url));
            context.startActivity(browserIntent);
        }
    }

    /**
     * Takes idmemo and niplama as parameters, in that order. It posts them trimmed with a
     * 10-second timeout and follows redirects; success means the reply text is exactly "1",
     * without trimming.
     */
    private class SetujuiMemo extends AsyncTask {
        boolean error;

        @Override
        protected Object doInBackground(Object[] objects) {
            String idmemo = (String) objects[0],
                    niplama = (String) objects[1];
            try {
                String hasil = Jsoup.connect(TanggalActivity.url + "setujuiMemo1.php").followRedirects(true).timeout(10000)
                        .data("idmemo", idmemo.trim())
                        .data("niplama", niplama.trim())
                        .post()
                        .text();
                error = !hasil.equals("1");

            } catch (IOException exc) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (!error) {
                Toast.makeText(context, "Memo Telah disetujui", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Gagal Menyetujui Memo", Toast.LENGTH_SHORT).show();
            }
            // Broadcast whatever the result, with the action as "task", so listeners of
            // LoadMemoLibur.action can react to the approval attempt.
            context.sendBroadcast(new Intent(LoadMemoLibur.action).putExtra("task", NotifikasiService.ACTION_SETUJUIMEMO));
        }
    }
}
