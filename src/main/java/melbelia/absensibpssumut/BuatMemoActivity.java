/*
 * Lets the user create an absence memo over a date range, or edit one when the intent carries a
 * memo id, and posts it to the server's simpanMemo.php. onCreate fills the type spinner from the
 * local tipe_ketidakhadiran table and keeps each type's id at the same position as its name. When
 * editing, it reloads the type, note and date range from the local memo rows. The start date is
 * fixed, and only the end date can be picked, never before the start. Saving runs SimpanMemo off
 * the main thread; on success it starts the LoadMemoLibur service and closes the screen.
 */
package melbelia.absensibpssumut;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import melbelia.absensibpssumut.util.database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;

public class BuatMemoActivity extends AppCompatActivity {

    Spinner tipememo;
    EditText ketmemo;
    TextView tglawal, tglakhir;
    Button simpan, absenwfh;
    database db;
    private SharedPreferences preferences;
    private String nip, tgl, tglAkhir, idmemolama, keterangan, tipe;
    /**
     * Type ids in the same order as the spinner's names, so a spinner position indexes this list
     * directly.
     */
    private List<String> idTipe = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buat_memo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tipememo = findViewById(R.id.tipememo);
        ketmemo = findViewById(R.id.ketmemo);
        tglawal = findViewById(R.id.tglawal);
        tglakhir = findViewById(R.id.tglakhir);
        simpan = findViewById(R.id.simpanmemo);
        absenwfh = findViewById(R.id.absenwfh);
        db = new database(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        nip = preferences.getString("nip", "");
        // The intent must carry extras, or getExtras() returns null; an empty idmemolama means a
        // new memo rather than an edit.
        tgl = getIntent().getExtras().getString("tgl", "");
        idmemolama = getIntent().getExtras().getString("idmemolama", "");
        String hari = getIntent().getExtras().getString("hari", "");
        // The end date starts equal to the start date, so the memo covers one day unless the user
        // picks a later end.
        tglAkhir = tgl;
        getSupportActionBar().setTitle(idmemolama.isEmpty() ? "Buat Memo" : "Ubah Memo");

        List<String> namaTipe = new ArrayList<>();
        // Ordering by id keeps idTipe and the spinner names aligned row by row.
        Cursor cursorTipe = db.Selek("select tipe_ketidakhadiran, nama from tipe_ketidakhadiran order by tipe_ketidakhadiran");
        while (cursorTipe.moveToNext()) {
            idTipe.add(cursorTipe.getString(0));
            namaTipe.add(cursorTipe.getString(1));
        }
        tipememo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, namaTipe));

        if (!idmemolama.isEmpty()) {
            // The memo is stored as rows sharing one id_memo, and min and max recover its range;
            // rows on the 3rd, 4th and 5th day of a month give a start on the 3rd and an end on
            // the 5th.
            Cursor cursorMemo = db.getReadableDatabase().rawQuery("select tipe_ketidakhadiran, keterangan, min(tanggal), max(tanggal) from memo "
                    + "where id_memo=? and nip_lama=? group by id_memo", new String[]{idmemolama, nip});
            if (cursorMemo.moveToFirst()) {
                // indexOf gives -1 when the stored type is not among the loaded ids, and Math.max
                // then falls back to the first entry.
                tipememo.setSelection(Math.max(0, idTipe.indexOf(cursorMemo.getString(0))));
                ketmemo.setText(cursorMemo.getString(1));
                tgl = cursorMemo.getString(2);
                // The day name from the intent describes the passed tgl, so it is recomputed from
                // the memo's own start date.
                hari = TanggalActivity.getNamaHari(getDate(tgl));
                tglAkhir = cursorMemo.getString(3);
            }
        }
        tglawal.setText("Dari: " + hari);
        tglakhir.setText("Sampai: " + TanggalActivity.getNamaHari(getDate(tglAkhir)));
        tglakhir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                c.setTime(getDate(tglAkhir));
                DatePickerDialog datePickerDialog = new DatePickerDialog(BuatMemoActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based, hence the +1, and month and day are
                        // padded to two digits: month index 0 and day 7 give "-01-07".
                        tglAkhir = year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", (dayOfMonth));
                        tglakhir.setText("Sampai: " + TanggalActivity.getNamaHari(getDate(tglAkhir)));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // The earliest selectable day is the start date, so the end can never come before
                // the start.
                datePickerDialog.getDatePicker().setMinDate(getDate(tgl).getTime());
                datePickerDialog.show();
            }
        });
        simpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keterangan = ketmemo.getText().toString().trim();
                if (keterangan.isEmpty()) {
                    ketmemo.requestFocus();
                    ketmemo.setError("Jangan Kosong");
                } else if (idTipe.isEmpty()) {
                    Snackbar.make(findViewById(R.id.root), "Jenis Ketidakhadiran Belum Dimuat", Snackbar.LENGTH_SHORT).show();
                } else {
                    // The spinner position maps straight to the matching type id in idTipe.
                    tipe = idTipe.get(tipememo.getSelectedItemPosition());
                    new SimpanMemo().execute();
                }
            }
        });
        absenwfh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent wfh = new Intent(getApplicationContext(), AbsenFromHome.class);
                wfh.putExtra("tgl", tgl);
                startActivity(wfh);
            }
        });
    }

    public static Date getDate(String tanggal) {
        return TanggalActivity.stringToDate(tanggal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The error flag is written in doInBackground and read in onPostExecute, which runs after it
     * on the main thread.
     */
    private class SimpanMemo extends AsyncTask {
        boolean error;

        @Override
        protected void onPreExecute() {
            // Disabled while the request runs so a second tap cannot post the same memo twice; it
            // is enabled again in onPostExecute.
            simpan.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Posts the form with a 10-second timeout; both a new memo and an edit go here,
                // told apart by idmemolama.
                String hasil = Jsoup.connect(TanggalActivity.url + "simpanMemo.php")
                        .followRedirects(true)
                        .timeout(10000)
                        .data("niplama", nip)
                        .data("idmemolama", idmemolama)
                        .data("tipe_ketidakhadiran", tipe)
                        .data("keterangan", keterangan)
                        .data("sdate", tgl)
                        .data("edate", tglAkhir)
                        .post()
                        .text()
                        .trim();
                // Only a trimmed body of exactly "1" counts as success; any other answer, or an
                // IOException, is a failure.
                error = !hasil.equals("1");
            } catch (IOException e) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            simpan.setEnabled(true);
            if (error) {
                Snackbar.make(findViewById(R.id.root), "Memo Gagal Disimpan", Snackbar.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Memo Sudah Disimpan", Toast.LENGTH_SHORT).show();
                // From Android 8 on, a service launched from here is started with
                // startForegroundService; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                } else {
                    startService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                }
                // The screen closes only on success, so after a failure the input stays and the
                // user can retry.
                finish();
            }
            super.onPostExecute(o);
        }
    }
}
