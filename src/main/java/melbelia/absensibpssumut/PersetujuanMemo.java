/*
 * Shows memos waiting for approval, but only to users whose stored id_status_user is "2".
 * loadPersetujuanMemo posts the user's unit, province and regency to listPersetujuanMemo.php, then
 * turns each table row into a Memo for the list. Tapping a memo opens a bottom sheet that either
 * approves it through SetujuiMemo (setujuiMemo1.php) or opens LihatLampiran for its attachment.
 * The list reloads on swipe and when a broadcast on LoadMemoLibur.action carries task
 * ACTION_SETUJUIMEMO. The receiver is registered at the end of onCreate and removed in onDestroy.
 */
package melbelia.absensibpssumut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.marcoscg.dialogsheet.DialogSheet;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;

import melbelia.absensibpssumut.adapter.Memo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PersetujuanMemo extends AppCompatActivity {

    private ItemAdapter itemAdapter = new ItemAdapter();
    private FastAdapter fastAdapter = FastAdapter.with(itemAdapter);
    RecyclerView listMemo;
    SharedPreferences preferences;
    SwipeRefreshLayout reload;
    /**
     * Written by SetujuiMemo; loadPersetujuanMemo uses its own field of the same name instead.
     */
    boolean error;
    /**
     * Keeps the latest list task so a new reload can cancel one that is still running.
     */
    private AsyncTask LoadPersetujuanMemo;
    private Resiver resiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persetujuan_memo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Persetujuan Memo");

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing status defaults to "0", so a user with no stored status is refused.
        String id_status_user = preferences.getString("id_status_user", "0");
        if (!(id_status_user.equals("2"))){
            Toast.makeText(this,"Anda Tidak Diizinkan",Toast.LENGTH_SHORT).show();
            finish();
            // Returning skips the receiver registration, which is why onDestroy checks resiver for
            // null.
            return;
        }

        reload = findViewById(R.id.refresh);
        listMemo = findViewById(R.id.listMemo);
        listMemo.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL,false));
        reload.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        listMemo.setAdapter(fastAdapter);
        fastAdapter.withSelectable(true);
        fastAdapter.withOnClickListener(new OnClickListener<Memo>() {
            @Override
            public boolean onClick(View v, IAdapter<Memo> adapter, final Memo item, final int position) {
                final String namauser = item.getNamauser();
                final String niplama = item.getNiplamauser();
                final String idmemo = item.getIdmemo();
                final String ketmemo = item.getKetmemo();
                String sdate = item.getSdate();
                String edate = item.getEdate();
                // Both dates are turned into day names by TanggalActivity's helpers for the
                // confirmation text.
                final String tglsdate = TanggalActivity.getNamaHari(TanggalActivity.stringToDate(sdate));
                final String tgledate = TanggalActivity.getNamaHari(TanggalActivity.stringToDate(edate));

                final DialogSheet bottomDialog = new DialogSheet(PersetujuanMemo.this);
                bottomDialog.setTitle("Setujui Memo?");
                bottomDialog.setMessage(namauser + "\n" + ketmemo + "\n" + tglsdate + " sd. " + tgledate);
                bottomDialog.setPositiveButton("YA", new DialogSheet.OnPositiveClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is autoboxed into the Object array and cast back in
                        // doInBackground; it is the row index at tap time.
                        new SetujuiMemo().execute(idmemo,niplama,position);
                    }
                });
                bottomDialog.setNegativeButton("LIHAT LAMPIRAN", new DialogSheet.OnNegativeClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomDialog.dismiss();
                        Intent liat = new Intent(getApplicationContext(),LihatLampiran.class);
                        liat.putExtra("idmemo",idmemo);
                        liat.putExtra("niplama",niplama);
                        startActivity(liat);
                    }
                });
                bottomDialog.show();
                // Returning false leaves the click unconsumed, so the adapter's own handling still
                // runs.
                return false;
            }
        });

        reload.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadPersetujuanMemo();
            }
        });

        LoadPersetujuanMemo();

        resiver = new Resiver();
        registerReceiver(resiver,new IntentFilter(LoadMemoLibur.action));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resiver != null) unregisterReceiver(resiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadPersetujuanMemo(){
        // A running load is cancelled with interruption before a fresh one starts; in every case a
        // new task is started.
        if (LoadPersetujuanMemo != null && LoadPersetujuanMemo.getStatus() == AsyncTask.Status.RUNNING){
            LoadPersetujuanMemo.cancel(true);
            LoadPersetujuanMemo = new loadPersetujuanMemo().execute();
        }else {
            LoadPersetujuanMemo = new loadPersetujuanMemo().execute();
        }
    }

    private class loadPersetujuanMemo extends AsyncTask{

        List<Memo> memos = new ArrayList<>();
        boolean error;

        @Override
        protected void onPreExecute() {

            reload.setRefreshing(true);

            memos.clear();
            // Emptying the adapter first means the list stays blank while the request runs.
            itemAdapter.clear();

            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            try {
                Document doc = Jsoup.connect(TanggalActivity.url + "listPersetujuanMemo.php")
                        .timeout(10000)
                        .followRedirects(true)
                        .data("id_bid_bag",preferences.getString("id_bid_bag", "0"))
                        .data("idprop",preferences.getString("idprop", "12"))
                        .data("idkab",preferences.getString("idkab", "00"))
                        .post();
                // Every tr becomes one Memo; a row lacking a cell gives an empty string for that
                // field.
                Elements tr = doc.select("tr");
                for (Element el:tr){
                    String idmemo = el.select("td#id_memo").text();
                    String namauser = el.select("td#namauser").text();
                    String niplama = el.select("td#niplama").text();
                    String ketmemo = el.select("td#keterangan").text();
                    String sdate = el.select("td#sdate").text();
                    String edate = el.select("td#edate").text();
                    memos.add(new Memo(idmemo,namauser,niplama,ketmemo,sdate,edate));
                }
            }catch (IOException e){
                // Only IOException is caught here; memos parsed before the failure are still shown
                // in onPostExecute.
                error = true;
            }

            return null;
        }

        @Override
        protected void onCancelled() {

            // A cancelled load shows nothing from the partial result and stops the spinner.
            memos.clear();
            itemAdapter.clear();

            reload.setRefreshing(false);

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Runs on the main thread, where the adapter may be changed safely.
            itemAdapter.add(memos);
            reload.setRefreshing(false);
            if (error)
                Snackbar.make(findViewById(R.id.root), "Data Gagal Dimuat", Snackbar.LENGTH_LONG).show();
        }
    }

    private class SetujuiMemo extends AsyncTask{

        int position;
        String errmsg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            reload.setRefreshing(true);
        }

        @Override
        protected Object doInBackground(Object[] o) {

            String idmemo     = (String) o[0];
            String niplama    = (String) o[1];
            // Stored in the task so onPostExecute knows which row to remove.
            position     = (int) o[2];

            try {
                Document doc = Jsoup.connect(TanggalActivity.url + "setujuiMemo1.php")
                        .followRedirects(true)
                        .timeout(10000)
                        .data("idmemo",idmemo)
                        .data("niplama",niplama)
                        .post();
                // Success is a response body of exactly "1"; any other body is a failure with an
                // empty errmsg.
                error = !doc.text().equals("1");
            }catch (Exception e){
                // Catches every exception, so errmsg holds its text for the toast below.
                error = true;
                errmsg = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            reload.setRefreshing(false);

            if (!error){
                Snackbar.make(findViewById(R.id.root),"Memo Telah disetujui",Snackbar.LENGTH_SHORT).show();
                // The list may have been reloaded or shortened since the tap, so the stored
                // position is checked against the current size before removing.
                if (itemAdapter.getAdapterItemCount() > position){
                    // Removal goes by position, so the row now at that index is the one removed.
                    itemAdapter.remove(position);
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // After approval the LoadMemoLibur service is started, as NotifikasiService
                    // does for an approved memo, using the foreground form from Android O.
                    startForegroundService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                }else{
                    startService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                }
            }else{
                Snackbar.make(findViewById(R.id.root),"Gagal Menyetujui Memo",Snackbar.LENGTH_SHORT).show();
                Toast.makeText(getApplicationContext(), errmsg,Toast.LENGTH_LONG).show();
            }
        }
    }

    private class Resiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts on this action carry a "task" extra; values other than ACTION_SETUJUIMEMO
            // leave the list as it is.
            String task = intent.getExtras().getString("task");
            if (task.equals(NotifikasiService.ACTION_SETUJUIMEMO)){
                LoadPersetujuanMemo();
            }
        }
    }
}
