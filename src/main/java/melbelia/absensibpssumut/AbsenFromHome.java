/*
 * Runs a work-from-home attendance form for the date passed in the "tgl" extra. Two time pickers
 * fill jamMasuk and jamPulang. Each pick is checked against fixed limits and against the other
 * time, using the millisecond fields. The save button sends nothing until both strings are set,
 * and then starts kirimWFH. That task posts the record and, if the reply is exactly "1", deletes
 * the local handkey rows for that nip and date, starts the LoadMemoLibur service and closes the
 * screen.
 */
package melbelia.absensibpssumut;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import melbelia.absensibpssumut.util.database;

import java.io.IOException;
import java.util.Calendar;

import org.jsoup.Jsoup;

public class AbsenFromHome extends AppCompatActivity {

    /**
     * Both stay null until a time passes the checks in pickTime; the save button uses null to
     * block sending.
     */
    String jamPulang, jamMasuk;
    String nip;
    Button simpan;
    TextView tanggalwfh, jammasuk, jampulang;
    database db;
    private SharedPreferences preferences;
    private String tgl;
    /**
     * Times of day as epoch milliseconds on the current calendar day, used only to order masuk
     * against pulang; 0, the field default, means not picked yet.
     */
    private long milisecondMasuk, milisecondPulang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_from_home);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tanggalwfh = findViewById(R.id.tanggalwfh);
        jammasuk = findViewById(R.id.jammasuk);
        jampulang = findViewById(R.id.jampulang);
        simpan = findViewById(R.id.simpanwfh);
        db = new database(getApplicationContext());
        // The starting intent must carry an extras bundle; a missing "tgl" key yields an empty
        // string.
        tgl = getIntent().getExtras().getString("tgl", "");
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        nip = preferences.getString("nip", "");
        tanggalwfh.setText(TanggalActivity.getNamaHari(TanggalActivity.stringToDate(tgl)));
        tanggalwfh.setOnClickListener(new View.OnClickListener() {
            // One Calendar per listener, reset to tgl on every click so the dialog opens on the
            // currently selected date.
            final Calendar newCalendar = Calendar.getInstance();

            @Override
            public void onClick(View view) {
                newCalendar.setTime(TanggalActivity.stringToDate(tgl));
                DatePickerDialog datePickerDialog = new DatePickerDialog(AbsenFromHome.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence +1; for example monthOfYear 2
                        // and dayOfMonth 7 give "Y-03-07", the yyyy-MM-dd form that is later
                        // posted as "tanggal".
                        tgl = year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", (dayOfMonth));
                        tanggalwfh.setText(TanggalActivity.getNamaHari(TanggalActivity.stringToDate(tgl)));
                    }
                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        jammasuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(jammasuk);
            }
        });
        jampulang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(jampulang);
            }
        });
        simpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Masuk is checked first, so at most one missing-field message shows per click.
                if (jamMasuk == null) {
                    Snackbar.make(findViewById(R.id.root), "Jam Masuk Belum Diisi", Snackbar.LENGTH_SHORT).show();
                } else if (jamPulang == null) {
                    Snackbar.make(findViewById(R.id.root), "Jam Pulang Belum Diisi", Snackbar.LENGTH_SHORT).show();
                } else {
                    new kirimWFH().execute();
                }

            }
        });
    }

    /**
     * TimePicker gives only hour and minute, so the seconds part is taken from the clock at the
     * moment of confirmation.
     */
    private int pickSecond() {
        Calendar calendar = Calendar.getInstance();
        int seconds = calendar.get(Calendar.SECOND);
        return seconds;
    }

    /**
     * One dialog serves both fields; the callback branches on the TextView's id and opens at the
     * current time in 24-hour mode.
     */
    private void pickTime(TextView textView) {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(AbsenFromHome.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The same seconds value feeds both the display string and the millisecond
                // comparison in this callback.
                int detik = pickSecond();
                if (textView.getId() == R.id.jammasuk) {
                    // Masuk later than 07:29 is refused: 07:29 passes, while 07:30 and 08:00 fail.
                    if (selectedHour > 7 || (selectedHour == 7 && selectedMinute > 29)) {
                        Snackbar.make(findViewById(R.id.root), "Jam Masuk Jangan Terlambat", Snackbar.LENGTH_SHORT).show();
                    } else if (milisecondPulang == 0) {
                        milisecondMasuk = getMilisecondTime(selectedHour, selectedMinute, detik);
                        jamMasuk = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute) + ":" + String.format("%02d", detik);
                        textView.setText("Masuk: " + jamMasuk);
                        jampulang.setVisibility(View.VISIBLE);
                    } else {
                        // Once pulang exists, a new masuk must be strictly earlier than it.
                        if (getMilisecondTime(selectedHour, selectedMinute, detik) < milisecondPulang) {
                            milisecondMasuk = getMilisecondTime(selectedHour, selectedMinute, detik);
                            jamMasuk = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute) + ":" + String.format("%02d", detik);
                            textView.setText("Masuk: " + jamMasuk);
                        } else {
                            Snackbar.make(findViewById(R.id.root), "Jam Masuk Tidak Boleh Sesudah atau Sama dengan Jam Pulang", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Pulang branch: the weekday of tgl, not of today, sets the earliest allowed
                    // time.
                    Calendar c = Calendar.getInstance();
                    c.setTime(TanggalActivity.stringToDate(tgl));
                    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                    // On days other than Friday the hour must be at least 16 (15:59 fails, 16:00
                    // passes); on Friday the earliest is 16:30 (16:29 fails).
                    if (dayOfWeek != Calendar.FRIDAY && selectedHour < 16) {
                        Snackbar.make(findViewById(R.id.root), "Jam Pulang Jangan Cepat", Snackbar.LENGTH_SHORT).show();
                    } else if (dayOfWeek == Calendar.FRIDAY && (selectedHour < 16 || (selectedHour == 16 && selectedMinute < 30))) {
                        Snackbar.make(findViewById(R.id.root), "Jam Pulang Jangan Cepat", Snackbar.LENGTH_SHORT).show();
                    } else if (getMilisecondTime(selectedHour, selectedMinute, detik) > milisecondMasuk) {
                        jamPulang = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute) + ":" + String.format("%02d", detik);
                        textView.setText("Pulang: " + jamPulang);
                        milisecondPulang = getMilisecondTime(selectedHour, selectedMinute, detik);
                    } else {
                        Snackbar.make(findViewById(R.id.root), "Jam Pulang Tidak Boleh Sebelum atau Sama dengan Jam Masuk", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        }, currentHour, currentMinute, true);//Yes 24 hour time
        mTimePicker.setTitle("Pilih Jam");
        mTimePicker.show();
    }

    /**
     * The date part is the current day, not tgl; only the relative order of the two results is
     * meaningful.
     */
    private long getMilisecondTime(int selectedHour, int selectedMinute, int detik) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        calendar.set(Calendar.MINUTE, selectedMinute);
        calendar.set(Calendar.SECOND, detik);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) button closes the screen; the superclass call still runs afterwards.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads nip, tgl, jamMasuk and jamPulang straight from the activity fields, which the save
     * button has already checked for null.
     */
    private class kirimWFH extends AsyncTask {
        boolean error;

        @Override
        protected void onPreExecute() {
            Snackbar.make(findViewById(R.id.root), "Mengirim Absen WFH", Snackbar.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The reply body is reduced to trimmed text; only exactly "1" is success, and any
                // other text or an IOException sets error.
                String hasil = Jsoup.connect(TanggalActivity.url + "absenWorkFromHome.php")
                        .data("niplama", nip)
                        .data("tanggal", tgl)
                        .data("jammasuk", jamMasuk)
                        .data("jampulang", jamPulang)
                        .post()
                        .text()
                        .trim();
                error = !hasil.equals("1");
            } catch (IOException e) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread after doInBackground. On failure the screen stays open so the
            // user can send again.
            String pesan = error ? "Gagal Absen From Home" : "Sukses Absen From Home";
            Snackbar.make(findViewById(R.id.root), pesan, Snackbar.LENGTH_SHORT).show();
            if (!error) {
                // Passes a delete statement for this nip and date to db.Kueri; it runs only after
                // the server has accepted the record.
                String Query = "delete from handkey where nip_lama='" + nip + "' and  date(waktu)='" + tgl + "' ";
                db.Kueri(Query);
                // From Android O onward the service is started with startForegroundService; older
                // versions use startService.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                } else {
                    startService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                }
                finish();
            }
            super.onPostExecute(o);
        }
    }
}
