/*
 * Receives push messages through the messaging service, turns them into memo notifications with
 * action buttons, and stores each new push token in the "FIREBASE" preferences under "token".
 * onMessageReceived reads the logged-in user's nip, parses the payload as HTML cells and handles
 * two types: "disetujui" (approved) and "kirim" (sent for approval). Both types call
 * showNotifikasi and broadcast on LoadMemoLibur.action, and approval also starts the LoadMemoLibur
 * service. showNotifikasi derives one notification id from the memo id and the employee number and
 * offsets it to give each action's PendingIntent its own request code.
 */
package melbelia.absensibpssumut;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class NotifikasiService extends FirebaseMessagingService {

    /**
     * preferences holds the app's default preferences, which carry the login data; prefToken is a
     * separate private file used only for the push token.
     */
    private SharedPreferences preferences,prefToken;
    private String nip = "";
    private String niplama;
    static String ACTION_BUKAMEMO = "bukaMemo";
    static String ACTION_UNDUHMEMO = "unduhMemo";
    static String ACTION_CANCELDOWNLOADMEMO = "ACTION_CANCELDOWNLOADMEMO";
    static String ACTION_CLOSE = "CLOSE";
    public static String CHANNEL_ID = "absensisumut";
    static String ACTION_SETUJUIMEMO = "setujuiMemo";
    public static final String ACTION_OPENBROWSER = "ACTION_OPENBROWSER";
    static String Firebase = "FIREBASE";
    static String FirebaseId = "token";

    public void onCreate() {

        // Created before super.onCreate so the token store exists before onNewToken can run.
        prefToken = getSharedPreferences(Firebase,MODE_PRIVATE);

        super.onCreate();
    }

    @Override
    public void onNewToken(String s) {
        prefToken.edit().putString(FirebaseId,s).apply();
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // Read again on every message, so a login or logout since the last message takes effect;
        // messages are dropped while nip is empty.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        nip = preferences.getString("nip", "");

        if (remoteMessage.getData().size()>0 && !nip.isEmpty()){
            // The data map's string form is parsed as one HTML document, so the payload values
            // must carry td cells with ids tipe, idmemo, pesan and, for "kirim", niplama; a
            // missing cell yields an empty string.
            Document doc = Jsoup.parse(remoteMessage.getData().toString());
            String tipe = doc.select("td#tipe").text();
            String idmemo = doc.select("td#idmemo").text();
            String ketnotif = doc.select("td#pesan").text();

            if (tipe.equals("disetujui")){
                Intent mulai = new Intent(getApplicationContext(), LoadMemoLibur.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // From Android O a background-started service must use startForegroundService.
                    startForegroundService(mulai);
                }else{
                    startService(mulai);
                }
                showNotifikasi(tipe,idmemo,nip,ketnotif);
                // The "task" extra tells listeners which event happened; PersetujuanMemo only
                // reloads for ACTION_SETUJUIMEMO.
                sendBroadcast(new Intent(LoadMemoLibur.action).putExtra("task",RekapCuti.MEMO_DISETUJUI));
            }else if (tipe.equals("kirim")){
                // For "kirim" the notification is keyed to the requester's niplama from the
                // payload rather than the local nip.
                niplama = doc.select("td#niplama").text();
                showNotifikasi(tipe,idmemo,niplama,ketnotif);
                // Lets an open PersetujuanMemo screen reload its pending list.
                sendBroadcast(new Intent(LoadMemoLibur.action).putExtra("task",ACTION_SETUJUIMEMO));
            }
        }
    }

    private void showNotifikasi(String tipe, String idmemo, String niplama, String ketnotif) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent selIntent = new Intent();
        // Placeholder content intent, replaced below for both known types; other types keep this
        // empty intent.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),212,selIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        String pesan = "";
        // Both strings must be numeric or parsing throws. Example: idmemo "15" and niplama
        // "340000" give idnotif 340015; the close, approve and download actions then use request
        // codes 340016, 340017 and 340018.
        int idnotif = Integer.valueOf(idmemo) + Integer.valueOf(niplama);

        if (tipe.equals("disetujui")){
            Intent in = new Intent(this,TanggalActivity.class);
            contentIntent = PendingIntent.getActivity(getApplicationContext(),212,in,PendingIntent.FLAG_UPDATE_CURRENT);
            pesan = "Memo Telah Disetujui";
        }else if (tipe.equals("kirim")){
            Intent intent = new Intent(this, PersetujuanMemo.class);
            // Request codes 212 and 411 keep the two activity PendingIntents apart.
            contentIntent = PendingIntent.getActivity(getApplicationContext(),411,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            pesan = "Permintaan Persetujuan Memo";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cap_jempol)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(pesan)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setLights(Color.RED,800,500)
                .setVibrate(new long[]{500,500,500,500})
                .setAutoCancel(true)
                .setSound(soundUri)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The expanded view shows the full server message, while the collapsed text is the short
        // fixed title.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(ketnotif));

        builder.setContentIntent(contentIntent);

        if (tipe.equals("disetujui")){
            Intent unduh = new Intent(this, ActionReceiver.class);
            unduh.setAction(ACTION_UNDUHMEMO);
            unduh.putExtra("idmemo", idmemo);
            unduh.putExtra("niplama", niplama);
            unduh.putExtra("idnotif", idnotif);
            // Takes the text after the first ": "; ketnotif must contain that separator or this
            // index is out of bounds.
            unduh.putExtra("ketmemo", ketnotif.split(": ")[1]);
            // A request code distinct per memo and action means FLAG_UPDATE_CURRENT does not
            // overwrite the extras of another notification's buttons.
            PendingIntent piDownloadmemo = PendingIntent.getBroadcast(this, idnotif + 3, unduh, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(android.R.drawable.stat_sys_download_done, "UNDUH MEMO", piDownloadmemo);
        }else if (tipe.equals("kirim")){
            Intent setuju = new Intent(this, ActionReceiver.class);
            setuju.setAction(ACTION_SETUJUIMEMO);
            setuju.putExtra("idmemo", idmemo);
            setuju.putExtra("niplama", niplama);
            setuju.putExtra("idnotif", idnotif);
            PendingIntent piSetuju = PendingIntent.getBroadcast(this, idnotif + 2, setuju, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_cek, "SETUJUI", piSetuju);
        }

        Intent tutup = new Intent(this, ActionReceiver.class);
        tutup.setAction(ACTION_CLOSE);
        tutup.putExtra("idnotif", idnotif);
        PendingIntent piTutup = PendingIntent.getBroadcast(this,idnotif + 1, tutup, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "TUTUP", piTutup);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating an existing channel again leaves the user's
        // settings for it unchanged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Absensi BPS Sumut",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Absensi BPS Sumut");
            mNotificationManager.createNotificationChannel(channel);
        }
        // Posting under idnotif replaces an earlier notification for the same memo and nip; the
        // same id travels in the action extras.
        mNotificationManager.notify(idnotif,builder.build());
    }

    private void showToast(final String Text){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),Text,Toast.LENGTH_SHORT).show();
            }
        });
    }

}
