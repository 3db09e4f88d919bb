/*
 * Shows one employee's attendance (handkey punches) on a calendar limited to the current year,
 * copying punches from a web server into a local SQLite database and colouring days by memo
 * status, national holiday, missing punches, late arrival or early leave, and overtime. onCreate
 * reads the profile from preferences, sets up the calendar, starts the LoadMemoLibur service and
 * the first LoadData sync; after every sync the decorators are rebuilt from the local tables.
 * Tapping a day calls showAbsensi, which opens a bottom sheet with that day's punches, memo or
 * holiday and offers memo or overtime actions. The fields sDate, eDate, bulan and tahun hold the
 * displayed month and are shared by the sync, the decorator loaders and the report menus. The
 * Penerima receiver redraws the calendar whenever the LoadMemoLibur action is broadcast.
 */
package melbelia.absensibpssumut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;
import com.marcoscg.dialogsheet.DialogSheet;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter;

import melbelia.absensibpssumut.util.Base64ImageProvider;
import melbelia.absensibpssumut.util.TanggalDecorator;
import melbelia.absensibpssumut.util.database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * One screen that ties the calendar, the local database helper and several background tasks
 * together through the fields below.
 */
public class TanggalActivity extends AppCompatActivity {

    MaterialCalendarView calendarView;
    SwipeRefreshLayout refreshLayout;
    /**
     * nip is the filter for nip_lama in every local query and the key sent to the server. bulan
     * (two digits, for example "03") and tahun (four digits) are compared as text with
     * strftime('%m') and strftime('%Y') in loadMemo and loadLiburnas.
     */
    String nip, tahun, bulan, idkab, idprop, id_status_user;
    database db;
    SharedPreferences preferences;
    /**
     * Only one sync task is tracked at a time. loadDataAbsen replaces it, and Penerima reads its
     * status to avoid starting an overlapping redraw.
     */
    LoadData loadData;
    Calendar todayCalendar;
    /**
     * The day last tapped. showAbsensi, buatMemo, buatLembur and SimpanLembur all read it instead
     * of taking a date parameter.
     */
    Date selectedDate;
    /**
     * Inclusive range of the displayed month. sDate is the first day. eDate is the last day, or
     * the present moment when the current month is shown. The server sync, loadTidakAbsen,
     * cariLemburPerBulan and the report menu items all read this range.
     */
    private Date sDate, eDate;
    /**
     * Base address; each request appends a PHP endpoint name to it.
     */
    static String url = "http://absensi-server.example/pengolahan/absensisumut/android/";
    private Penerima resiver;
    TextView textRekap;
    private AppUpdateManager appUpdateManager;
    /**
     * Used with the flexible in-app update. When the download reaches DOWNLOADED, completeUpdate
     * installs it at once, without asking the user again.
     */
    private InstallStateUpdatedListener installListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) appUpdateManager.completeUpdate();
        }
    };
    /**
     * The review request starts in onCreate so that its result is usually ready by the time the
     * user presses back.
     */
    private Task<ReviewInfo> requestReview;
    private ReviewManager manager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the views and preferences must be ready before
        // setupCalendarView, and setupCalendarView must run before selectedDate is read from the
        // calendar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tanggal);
        calendarView =findViewById(R.id.calendarView);
        refreshLayout = findViewById(R.id.refreshLayout);
        textRekap = findViewById(R.id.textRekap);
        refreshLayout.setColorSchemeColors(Color.BLUE);
        db = new database(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        nip = preferences.getString("nip", "");
        // If nothing is saved yet, the defaults "12", "00" and "4" are used for province, regency
        // and user status.
        idprop = preferences.getString("idprop", "12");
        idkab = preferences.getString("idkab", "00");
        id_status_user = preferences.getString("id_status_user", "4");
        // Users with status 1 or 2 also get SiapaTerlambat opened on top. This activity still
        // finishes its own setup underneath.
        if (id_status_user.equals("1") || id_status_user.equals("2")){
            startActivity(new Intent(TanggalActivity.this, SiapaTerlambat.class));
        }
        todayCalendar = Calendar.getInstance();
        setupCalendarView();
        cekAppUpdate();
        requestReview = requestReview();
        // setupCalendarView has already selected today, so the first selectedDate is today.
        selectedDate=calendarView.getSelectedDate().getDate();
        // The month is padded to two digits, so March becomes "03" and matches the text that
        // SQLite strftime('%m') returns.
        bulan = String.format("%02d", todayCalendar.get(Calendar.MONTH)+1);
        tahun = String.valueOf(todayCalendar.get(Calendar.YEAR));

        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // The sheet always describes the day just tapped, because showAbsensi reads this
                // field.
                selectedDate=date.getDate();
                showAbsensi();
            }
        });


        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // The month and year of the newly displayed month are recomputed for the text
                // filters.
                Calendar c=date.getCalendar();
                bulan = String.format("%02d", c.get(Calendar.MONTH)+1);
                tahun = String.valueOf(c.get(Calendar.YEAR));
                c = date.getCalendar();
                // Worked example: moving to February in a leap year gives sDate on the 1st and
                // eDate on the 29th, the actual minimum and maximum of that month.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DATE));
                sDate = c.getTime();
                c = date.getCalendar();
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
                eDate = c.getTime();
                Calendar hariIni = Calendar.getInstance();

                // Only the month numbers are compared. The calendar's minimum and maximum dates
                // keep every shown month inside the current year. For the current month, eDate is
                // cut back to now, so days after today are not scanned as missing or overtime.
                if(hariIni.get(Calendar.MONTH) == date.getCalendar().get(Calendar.MONTH)){
                    eDate = Calendar.getInstance().getTime();
                }
                // The new range is synced, and the calendar is redecorated when the sync finishes.
                loadDataAbsen();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the sync for whatever range is currently shown.
                loadDataAbsen();
            }
        });
        // The receiver stays registered for the whole life of the activity and is unregistered in
        // onDestroy.
        resiver = new Penerima();
        registerReceiver(resiver, new IntentFilter(LoadMemoLibur.action));
        // Runs last, so the receiver and all listeners are in place before the first sync can
        // finish.
        loadDataBulanIni();

    }

    /**
     * Sets the range from the first of the current month up to now, starts the LoadMemoLibur
     * service, and then starts the sync.
     */
    private void loadDataBulanIni() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DATE));
        sDate = c.getTime();

        c = Calendar.getInstance();
        eDate = c.getTime();

        // From API 26 a service started from the app has to be started as a foreground service, so
        // the call depends on the platform level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(new Intent(getApplicationContext(), LoadMemoLibur.class));
        } else {
            startService(new Intent(getApplicationContext(), LoadMemoLibur.class));
        }
        loadDataAbsen();
    }

    /**
     * Starts a new sync, cancelling a running one first. The cancelled task only clears the
     * spinner in onCancelled, so only the newest task rebuilds the decorators.
     */
    private void loadDataAbsen() {
        if (loadData != null) {
            if (loadData.getStatus() == AsyncTask.Status.RUNNING) loadData.cancel(true);
        }
        loadData = new LoadData();
        loadData.execute();
    }

    /**
     * Limits selection to 1 January of this year through today, starts weeks on Monday, shows
     * whole months, and localises the title and weekday labels.
     */
    private void setupCalendarView(){
        Calendar c=Calendar.getInstance();
        // DAY_OF_YEAR's actual minimum is 1, which moves the calendar to 1 January of the current
        // year.
        c.set(Calendar.DAY_OF_YEAR, c.getActualMinimum(Calendar.DAY_OF_YEAR));
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setMinimumDate(CalendarDay.from(c))
                .setMaximumDate(CalendarDay.from(todayCalendar))
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit();

        //mengganti bulan tahun yg di pilih ke format indonesia
        calendarView.setTitleFormatter(new TitleFormatter() {
            @Override
            public CharSequence format(CalendarDay day) {
                // The header text comes from the day the widget passes in, shown with the full
                // weekday name, day number, short month name and year.
                SimpleDateFormat fmt = new SimpleDateFormat("EEEE, d MMM yyyy", new Locale("in", "id"));
                return fmt.format(day.getDate());
            }
        });

        //mengganti tulisan namahari singkat ke Bahasa indonesia
        calendarView.setWeekDayFormatter(new WeekDayFormatter() {
            @Override
            public CharSequence format(int dayOfWeek) {
                DateFormatSymbols symbols = new DateFormatSymbols(new Locale("in","id"));
                // getShortWeekdays is indexed by the Calendar constants (SUNDAY = 1 to SATURDAY =
                // 7, with index 0 left empty). The widget's dayOfWeek can therefore be used
                // directly as the index.
                String[] day = symbols.getShortWeekdays();
                return day[dayOfWeek];
            }
        });
        // Preselects today, which onCreate then reads as the first selectedDate.
        calendarView.setSelectedDate(Calendar.getInstance().getTime());
    }

    /**
     * Builds and shows the bottom sheet for selectedDate. The path depends on how many punches are
     * stored for that day: none, exactly one (an incomplete day), or two or more (a complete day,
     * checked for overtime).
     */
    private void showAbsensi(){
        String pesanAbsensi = "";

        // The day is matched by comparing text from 00:00:00 to 23:59:59. This works because waktu
        // is stored as "yyyy-MM-dd HH:mm:ss", which sorts the same way as the time itself.
        Cursor cursorAbsen = db.Selek("select waktu, keterangan from handkey where "
                + "waktu between '" + getDate(selectedDate) + " 00:00:00' and '" + getDate(selectedDate) + " 23:59:59' and nip_lama='"+nip+"' ");
        String str = "";
        String jam="";
        int jmlabs=0;
        if (cursorAbsen.moveToFirst()) {
            // The name and NIP header is only built when at least one punch exists, so
            // pesanAbsensi stays empty for a day with no punches.
            String nama = preferences.getString("nama", "");
            do {
                jmlabs++;
                // Keeps the part after the space, so "2024-03-04 07:25:10" becomes "07:25:10".
                jam = cursorAbsen.getString(cursorAbsen.getColumnIndex("waktu")).split(" ")[1];
                // Each punch becomes one HTML line of the form "label : time". The entities and
                // <br> only render because later branches pass the text through Html.fromHtml.
                str += cursorAbsen.getString(cursorAbsen.getColumnIndex("keterangan"))+"&emsp;&ensp;: "+ jam +"<br>";
            } while (cursorAbsen.moveToNext());
            pesanAbsensi = "Nama&emsp;&emsp;: "+nama+"<br>"
                    + "NIP&emsp;&emsp;&emsp;: "+nip+"<br>"
                    + str;
        }
        cursorAbsen.close();
        final DialogSheet bottomDialog = new DialogSheet(this);
        bottomDialog.setTitle(getNamaHari(selectedDate));

        // No punches: weekends just show LIBUR. On a weekday a national holiday comes first, then
        // any memo for the day; otherwise the user is offered a new memo.
        if (jmlabs==0) {
            Calendar cekHari = Calendar.getInstance();
            cekHari.setTime(selectedDate);

            if ((cekHari.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
                    && (cekHari.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                Cursor cekliburnas = db.Selek("select * from liburnas where tgl_libur='" + getDate(selectedDate)+"' ");
                Cursor cursorMemo = db.Selek("select k.nama, m.keterangan, m.tanggal, m.id_memo, m.disetujui from memo m, tipe_ketidakhadiran k where "
                        + "m.tanggal='" + getDate(selectedDate) + "' and m.nip_lama='" + nip + "' "
                        + "and m.tipe_ketidakhadiran=k.tipe_ketidakhadiran ");
                // A holiday row wins over a memo for the same date, so the memo buttons are never
                // offered on a holiday.
                if (cekliburnas.moveToFirst()) {
                    bottomDialog.setMessage("Libur: " +cekliburnas.getString(cekliburnas.getColumnIndex("keterangan")));
                } else if (cursorMemo.moveToFirst()) {
                    final int idmemo = cursorMemo.getInt(cursorMemo.getColumnIndex("id_memo"));
                    final int disetujui = cursorMemo.getInt(cursorMemo.getColumnIndex("disetujui"));
                    final String namamemo = cursorMemo.getString(cursorMemo.getColumnIndex("nama"));
                    final String keteranganmemo = cursorMemo.getString(cursorMemo.getColumnIndex("keterangan"));
                    // An approved memo (disetujui 1) can be printed. Any other value lets the user
                    // edit it, passing its id so BuatMemoActivity opens the existing memo.
                    if (disetujui == 1) {
                        bottomDialog.setMessage(namamemo+" : "+keteranganmemo+"\n\nMemo Telah Disetujui");
                        bottomDialog.setPositiveButton("CETAK MEMO", new DialogSheet.OnPositiveClickListener() {
                            @Override
                            public void onClick(View view) {
                                RekapCuti.cetakMemo(idmemo, keteranganmemo, nip, refreshLayout, TanggalActivity.this);
                            }
                        });
                    } else {
                        bottomDialog.setMessage(namamemo+" : "+keteranganmemo+"\n\nMemo Belum Disetujui");
						bottomDialog.setPositiveButton("UBAH MEMO", new DialogSheet.OnPositiveClickListener() {
                            @Override
                            public void onClick(View view) {
                                buatMemo(""+idmemo);
                            }
                        });
                    }
                } else {
                    bottomDialog.setMessage("Tidak ada absen");
                    bottomDialog.setPositiveButton("BUAT MEMO", new DialogSheet.OnPositiveClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty id tells BuatMemoActivity to create a new memo rather than
                            // edit one.
                            buatMemo("");
                        }
                    });
                }
                cekliburnas.close();
                cursorMemo.close();
            } else {
                bottomDialog.setMessage("LIBUR");
            }
            // For a day with no punches, the server is asked to pull that date from the attendance
            // machines. LoadAbsenServer then resyncs, so the calendar can update after the sheet
            // has opened.
            new LoadAbsenServer().execute(getDate(selectedDate));

        } else if (jmlabs==1) {

            Cursor cursorMemo = db.Selek("select k.nama, m.keterangan, m.tanggal, m.id_memo, m.disetujui from memo m, tipe_ketidakhadiran k where "
                    + "m.tanggal='"+getDate(selectedDate)+"' and m.nip_lama='"+nip+"' "
                    + "and m.tipe_ketidakhadiran=k.tipe_ketidakhadiran ");
            if (cursorMemo.moveToFirst()) {
                final int idmemo = cursorMemo.getInt(cursorMemo.getColumnIndex("id_memo"));
                final int disetujui = cursorMemo.getInt(cursorMemo.getColumnIndex("disetujui"));
                final String namamemo = cursorMemo.getString(cursorMemo.getColumnIndex("nama"));
                final String keteranganmemo = cursorMemo.getString(cursorMemo.getColumnIndex("keterangan"));
                if (disetujui==1) {
                    // Html.fromHtml is needed here because pesanAbsensi carries the HTML header
                    // built above, unlike the plain messages in the no-punch branch.
                    bottomDialog.setMessage(Html.fromHtml(pesanAbsensi+"<br>"+namamemo+" : "+keteranganmemo+"<p>Memo Telah Disetujui"));
                    bottomDialog.setPositiveButton("CETAK MEMO", new DialogSheet.OnPositiveClickListener() {
                        @Override
                        public void onClick(View view) {
                            RekapCuti.cetakMemo(idmemo, keteranganmemo, nip, refreshLayout, TanggalActivity.this);
                        }
                    });
                } else {
                    bottomDialog.setMessage(Html.fromHtml(pesanAbsensi+"<br>"+namamemo+" : "+keteranganmemo+"<p>Memo Belum Disetujui"));
					bottomDialog.setPositiveButton("UBAH MEMO", new DialogSheet.OnPositiveClickListener() {
                        @Override
                        public void onClick(View view) {
                            buatMemo(""+idmemo);
                        }
                    });
                }
            } else {
                bottomDialog.setMessage(Html.fromHtml(pesanAbsensi+"<br>Handkey Tidak Lengkap"));
                bottomDialog.setPositiveButton("BUAT MEMO", new DialogSheet.OnPositiveClickListener() {
                    @Override
                    public void onClick(View view) {
                        buatMemo("");
                    }
                });
            }
            cursorMemo.close();
        } else if (jmlabs>1) {
            Calendar cekHari = Calendar.getInstance();
            cekHari.setTime(selectedDate);
            // time(waktu) drops the date, and strftime('%s', ...) then counts seconds for a fixed
            // default date. Subtracting two such values therefore gives seconds within the day. If
            // several Masuk or Pulang rows exist, the first row the cursor returns is used.
            Cursor cursorWaktuMasukHarian = db.Selek("select strftime('%s', time(waktu)), time(waktu) from handkey "
                    + "where nip_lama='" + nip + "' and keterangan='Masuk' and date(waktu)='" + getDate(cekHari.getTime()) + "' ");
            Cursor cursorWaktuPulangHarian = db.Selek("select strftime('%s', time(waktu)), time(waktu) from handkey "
                    + "where nip_lama='" + nip + "' and keterangan='Pulang' and date(waktu)='" + getDate(cekHari.getTime()) + "' ");
            Cursor lembur = db.Selek("select output from lembur where nip_lama='" + nip + "' and tanggal='" + getDate(cekHari.getTime()) + "' ");
            String tombolLembur = "BUAT LEMBUR";
            String output = "";
            // A saved overtime row changes the button to "UBAH LEMBUR" and supplies its
            // description, which is shown in the sheet and prefilled in the editor.
            if (lembur.moveToFirst()) {
                output = lembur.getString(0);
                tombolLembur = "UBAH LEMBUR";
            }
            lembur.close();
            // A normal working day (weekday, not a holiday) counts only time after the fixed end
            // of work: 16:00 Monday to Thursday, 16:30 on Friday, and only when at least one hour
            // past it.
            if ((cekHari.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)&&(cekHari.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)){
                Cursor cekliburnas = db.Selek("select tgl_libur from liburnas where tgl_libur='" + getDate(cekHari.getTime()) + "' ");
                if (!cekliburnas.moveToFirst()){
                    // strftime('%w') gives "0" for Sunday, so the single-digit text range "1" to
                    // "4" selects Monday to Thursday. Example: a Tuesday Pulang at 17:45 is 6300 s
                    // past 16:00, so the row is returned.
                    Cursor lemburSenin = db.Selek("select strftime('%s', time(waktu))-strftime('%s', '16:00:00'), time(waktu) "
                            + "from handkey where nip_lama='" + nip + "' "
                            + "and keterangan='Pulang' and date(waktu)='" + getDate(cekHari.getTime()) + "' "
                            + "and strftime('%s', time(waktu))-strftime('%s', '16:00:00') >= (60*60) "
                            + "and strftime('%w', waktu)>'0' and strftime('%w', waktu)<'5' ");
                    if (lemburSenin.moveToFirst()) {
                        // Integer division truncates, so 6300 s gives 1 hour and 3599 s could
                        // never reach this point because the query requires at least 3600 s.
                        final int nomor = lemburSenin.getInt(0)/3600;
                        final String jamselesai = lemburSenin.getString(1);
                        pesanAbsensi += "<br>Anda Lembur Selama " + nomor + " Jam.<br>"+output;
                        final String outputLembur = output;
                        // The Monday–Thursday and Friday queries exclude each other by weekday, so
                        // at most one of them sets the button.
                        bottomDialog.setPositiveButton(tombolLembur, new DialogSheet.OnPositiveClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (cekNIPbaru()) {
                                    buatLembur("16:00:00", jamselesai, outputLembur);
                                }
                            }
                        });
                    }
                    // Friday ('5') version of the check above, counted from 16:30. Example: Pulang
                    // at 18:00 is 5400 s past 16:30, giving 1 hour.
                    Cursor lemburJum = db.Selek("select strftime('%s', time(waktu))-strftime('%s', '16:30:00'), time(waktu) "
                            + "from handkey where nip_lama='" + nip + "' "
                            + "and keterangan='Pulang' and date(waktu)='" + getDate(cekHari.getTime()) + "' "
                            + "and strftime('%s', time(waktu))-strftime('%s', '16:30:00') >= (60*60) "
                            + "and strftime('%w', waktu)=='5' ");
                    if (lemburJum.moveToFirst()) {
                        final int nomor = lemburJum.getInt(0)/3600;
                        final String jamselesai = lemburJum.getString(1);
                        pesanAbsensi += "<br>Anda Lembur Selama " + nomor + " Jam.<br>"+output;
                        final String outputLembur = output;
                        bottomDialog.setPositiveButton(tombolLembur, new DialogSheet.OnPositiveClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (cekNIPbaru()) {
                                    buatLembur("16:30:00", jamselesai, outputLembur);
                                }
                            }
                        });
                    }
                    lemburSenin.close();
                    lemburJum.close();
                } else {
                    // On a weekday holiday the whole span from Masuk to Pulang counts as overtime,
                    // and its start time is the Masuk time rather than a fixed hour.
                    if (cursorWaktuMasukHarian.moveToFirst() && cursorWaktuPulangHarian.moveToFirst()) {
                        // Example: Masuk 08:00:00 and Pulang 12:30:00 give 16200 s, and 16200 /
                        // 3600 = 4 hours.
                        final int nomor = (cursorWaktuPulangHarian.getInt(0) - cursorWaktuMasukHarian.getInt(0))/3600;
                        final String jammulai = cursorWaktuMasukHarian.getString(1);
                        final String jamselesai = cursorWaktuPulangHarian.getString(1);
                        // A span shorter than one full hour offers no overtime button.
                        if (nomor>=1) {
                            pesanAbsensi += "<br>Anda Lembur Selama " + nomor + " Jam.<br>"+output;
                            final String outputLembur = output;
                            bottomDialog.setPositiveButton(tombolLembur, new DialogSheet.OnPositiveClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (cekNIPbaru()) {
                                        buatLembur(jammulai, jamselesai, outputLembur);
                                    }
                                }
                            });
                        }
                    }
                }
                cekliburnas.close();
            } else {
                // Weekends use the same whole-span rule as weekday holidays.
                if (cursorWaktuMasukHarian.moveToFirst() && cursorWaktuPulangHarian.moveToFirst()) {
                    final int nomor = (cursorWaktuPulangHarian.getInt(0) - cursorWaktuMasukHarian.getInt(0))/3600;
                    final String jammulai = cursorWaktuMasukHarian.getString(1);
                    final String jamselesai = cursorWaktuPulangHarian.getString(1);
                    if (nomor>=1) {
                        pesanAbsensi += "<br>Anda Lembur Selama " + nomor + " Jam.<br>"+output;
                        final String outputLembur = output;
                        bottomDialog.setPositiveButton(tombolLembur, new DialogSheet.OnPositiveClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (cekNIPbaru()) {
                                    buatLembur(jammulai, jamselesai, outputLembur);
                                }
                            }
                        });
                    }
                }
            }
            cursorWaktuMasukHarian.close();
            cursorWaktuPulangHarian.close();
            // The message is set only after any overtime text has been added to pesanAbsensi.
            bottomDialog.setMessage(Html.fromHtml(pesanAbsensi));
        }
        bottomDialog.show();

    }

    /**
     * Opens a bottom sheet with a multi-line editor for the overtime description. SIMPAN sends the
     * start and end times and the text to SimpanLembur.
     */
    private void buatLembur(final String jammulai, final String jamselesai, String teks){
        final EditText input =new EditText(this);
        // Saved descriptions use <br> for line breaks (see SimpanLembur), so Html.fromHtml turns
        // them back into lines for editing.
        input.setText(Html.fromHtml(teks));
        input.setHint("Ketik Pekerjaan/Lembur\nBisa Lebih Dari Satu Baris");
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS|
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setLines(4);
        input.setMaxLines(10);
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The margins are raw pixel values, so the visible inset changes with screen density.
        margin.setMargins(50, 0, 50, 0);
        input.setLayoutParams(margin);
        final DialogSheet bottomDialog = new DialogSheet(this);
        bottomDialog.setTitle(getNamaHari(selectedDate));
        bottomDialog.setPositiveButton("SIMPAN", new DialogSheet.OnPositiveClickListener() {
            @Override
            public void onClick(View view) {
                new SimpanLembur().execute(jammulai, jamselesai, input.getText().toString());
            }
        });
        bottomDialog.setNegativeButton("BATAL", new DialogSheet.OnNegativeClickListener() {
            @Override
            public void onClick(View view) {
                bottomDialog.dismiss();
            }
        });
        bottomDialog.setView(input);
        bottomDialog.show();
    }

    /**
     * Opens BuatMemoActivity for selectedDate, but only when the profile is complete. It passes
     * the display name of the day, the yyyy-MM-dd date, and the old memo id ("" for a new memo).
     */
    private void buatMemo(String idmemolama){
        if (cekNIPbaru()) {
            Intent intent = new Intent(getApplicationContext(), BuatMemoActivity.class);
            intent.putExtra("hari", getNamaHari(selectedDate));
            intent.putExtra("tgl", getDate(selectedDate));
            intent.putExtra("idmemolama", idmemolama);
            startActivity(intent);
        }
    }

    /**
     * Produces the yyyy-MM-dd text used as the date key in every SQL filter and every server
     * parameter in this class.
     */
    public static String getDate(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("in","id"));
        return sdf.format(date.getTime());
    }
    public static String getStringDateWithFormat(Date date, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale("in","id"));
        return sdf.format(date.getTime());
    }

    /**
     * Parses yyyy-MM-dd text. If parsing fails the exception is ignored, and the result is the
     * moment of the call instead of a date from the input.
     */
    public static Date stringToDate(String date){
        Date inDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            inDate = dateFormat.parse(date);
        } catch (ParseException e) {}
        return inDate;
    }

    /**
     * Long label with the full weekday and month names in Indonesian, used as the sheet title and
     * passed to BuatMemoActivity.
     */
    public static String getNamaHari(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale("in","id"));
        return sdf.format(date.getTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item has order 0, so the items appear in the order they are added, while their ids
        // drive the switch in onOptionsItemSelected.
        menu.add(0, 1, 0, "Tentang Aplikasi");
        // Only status "2" users get memo approval and the division report.
        if(preferences.getString("id_status_user","0").equals("2")) {
            menu.add(0, 2, 0, "Persetujuan Memo");
            menu.add(0, 3, 0, "Rekap Bidang");
        }
        menu.add(0, 8, 0, "Cuti Tahun Ini");
        menu.add(0, 9, 0, "Cetak Lembur");
        menu.add(0, 7, 0, "Buat Memo");
        menu.add(0, 4, 0, "Ubah Profil");
        menu.add(0, 5, 0, "Pengaturan");
        menu.add(0, 6, 0, "Logout");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
				startActivity(new Intent(getApplicationContext(), Tentang.class));
                break;
            case 2:
                startActivity(new Intent(getApplicationContext(), PersetujuanMemo.class));
                break;
            case 3:
                // Item 3 builds the division report PDF for the month that sDate falls in.
                new CetakRekapBidang().execute();
                break;
            case 4:
                startActivity(new Intent(getApplicationContext(), UbahProfil.class));
                break;
            case 5:
                SinkronisasiData.ubahPrefVolume(preferences);
                startActivity(new Intent(getApplicationContext(), Settings.class));
                break;
            case 6:
                // Item 6 logs out on the server first; local data is cleared only if the server
                // confirms.
                new Logout().execute();
                break;
            case 7:
                buatMemo("");
                break;
            case 8:
                startActivity(new Intent(getApplicationContext(), RekapCuti.class));
                break;
            case 9:
                // Prints the personal overtime report for the displayed month. The title is built
                // as "Lembur", the user's name, and the month name with year of sDate.
                RekapCuti.cetakLembur("Lembur "+preferences.getString("nama", "")+" "+getStringDateWithFormat(sDate, "MMMM yyyy"),
                        getStringDateWithFormat(sDate, "MM"), getStringDateWithFormat(sDate, "yyyy"), nip, refreshLayout, getApplicationContext());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the displayed month's memos: pending (disetujui 0) in blue and approved (disetujui 1)
     * in yellow. The join with tipe_ketidakhadiran keeps only memos whose type exists there.
     */
    private void loadMemo(){
        Collection<CalendarDay> date = new HashSet<>();
        String q = "select m.tanggal from memo m, tipe_ketidakhadiran k where m.disetujui=0 and "
                + "strftime('%m', m.tanggal)='" + bulan + "' and strftime('%Y', m.tanggal)='" + tahun + "' "
                + "and m.nip_lama='" + nip + "' "
                + "and m.tipe_ketidakhadiran=k.tipe_ketidakhadiran ";
        Cursor cursor = db.Selek(q);
        if (cursor.moveToFirst()){
            do {
                CalendarDay day = CalendarDay.from(BuatMemoActivity.getDate(cursor.getString(cursor.getColumnIndex("tanggal"))));
                date.add(day);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Decorators are added on top of what LoadData or Penerima have already cleared and reset.
        TanggalDecorator.EventDecorator eventDecorator = new TanggalDecorator.EventDecorator(Color.BLUE, date);
        calendarView.addDecorator(eventDecorator);

        //TANGGAL MEMO OLEH PEGAWAI SELESAI
        Collection<CalendarDay> date2 = new HashSet<>();
        q = "select m.tanggal from memo m, tipe_ketidakhadiran k where m.disetujui=1 and "
                + "strftime('%m', m.tanggal)='" + bulan + "' and strftime('%Y', m.tanggal)='" + tahun + "' "
                + "and m.nip_lama='" + nip + "' "
                + "and m.tipe_ketidakhadiran=k.tipe_ketidakhadiran ";
        cursor = db.Selek(q);
        if (cursor.moveToFirst()){
            do {
                CalendarDay day = CalendarDay.from(BuatMemoActivity.getDate(cursor.getString(cursor.getColumnIndex("tanggal"))));
                date2.add(day);
            } while (cursor.moveToNext());
        }
        cursor.close();

		TanggalDecorator.EventDecorator eventDecorator1 = new TanggalDecorator.EventDecorator(Color.YELLOW, date2);
        calendarView.addDecorator(eventDecorator1);

        calendarView.invalidateDecorators();
    }

    /**
     * Marks problem days without a month filter. A weekday Masuk from 07:30:00 through 12:00:00
     * counts as late; a weekday Pulang from 12:00:01 through 15:59:59 counts as an early leave.
     * Both use TelatDecorator.
     */
    private void loadTelat(){
        Collection<CalendarDay> dates = new HashSet<>();
        Cursor cursor = db.Selek("select date(waktu) as tanggal from handkey "
                + "where nip_lama='"+nip+"' "
                + "and keterangan='Masuk' and strftime('%H:%M:%S', waktu) between '07:30:00' and '12:00:00' "
                + "and strftime('%w', waktu)<>'0' and strftime('%w', waktu)<>'6' ");
        if (cursor.moveToFirst()){
            do {
                CalendarDay day = CalendarDay.from(BuatMemoActivity.getDate(cursor.getString(cursor.getColumnIndex("tanggal"))));
                dates.add(day);
            } while (cursor.moveToNext());
        }
        cursor.close();
        TanggalDecorator.TelatDecorator eventDecorator = new TanggalDecorator.TelatDecorator(dates);
        calendarView.addDecorator(eventDecorator);

        //MENANDAI TIDAK SAMPAI SETENGAH HARI
        dates = new HashSet<>();
        cursor = db.Selek("select date(waktu) as tanggal from handkey "
                + "where nip_lama='"+nip+"' "
                + "and keterangan='Pulang' and strftime('%H:%M:%S', waktu) between '12:00:01' and '15:59:59' "
                + "and strftime('%w', waktu)<>'0' and strftime('%w', waktu)<>'6' ");
        if (cursor.moveToFirst()){
            do {
                CalendarDay day = CalendarDay.from(BuatMemoActivity.getDate(cursor.getString(cursor.getColumnIndex("tanggal"))));
                dates.add(day);
            } while (cursor.moveToNext());
        }
        cursor.close();
        TanggalDecorator.TelatDecorator eventDecorator2 = new TanggalDecorator.TelatDecorator(dates);
        calendarView.addDecorator(eventDecorator2);

        calendarView.invalidateDecorators();
    }

    /**
     * Collects the displayed month's national holidays from liburnas and marks them with
     * LiburNasDecorator.
     */
    private void loadLiburnas(){
        Collection<CalendarDay> liburnas = new HashSet<>();
        Cursor cursor = db.Selek("select tgl_libur from liburnas where strftime('%m', tgl_libur)='"+bulan+"' and strftime('%Y', tgl_libur)='"+tahun+"' ");
        if (cursor.moveToFirst()){
            do {
                CalendarDay day = CalendarDay.from(BuatMemoActivity.getDate(cursor.getString(cursor.getColumnIndex("tgl_libur"))));
                liburnas.add(day);
            } while (cursor.moveToNext());
        }
        cursor.close();
        TanggalDecorator.LiburNasDecorator eventDecorator = new TanggalDecorator.LiburNasDecorator(liburnas);
        calendarView.addDecorator(eventDecorator);
        calendarView.invalidateDecorators();
    }

    /**
     * Walks each day from sDate to eDate and marks it red when it is a weekday, has fewer than two
     * punches, is not a national holiday, and has no memo of any approval status. Example: a
     * Wednesday with only a Masuk punch and no memo turns red; adding a memo removes the mark.
     */
    private void loadTidakAbsen() {
        Collection<CalendarDay> dates = new HashSet<>();
        Calendar maksimaltgl = Calendar.getInstance();
        maksimaltgl.setTime(eDate);
        Calendar hari = Calendar.getInstance();
        hari.setTime(sDate);
        while (hari.getTimeInMillis() <= maksimaltgl.getTimeInMillis()) {
            if (hari.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                    && hari.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                int jmlabs = 0;
                Cursor adahariini = db.Selek("select tanggal from memo where tanggal='" + getDate(hari.getTime()) + "' and nip_lama='" + nip + "' ");
                Cursor cekliburnas = db.Selek("select tgl_libur from liburnas where tgl_libur='" + getDate(hari.getTime()) + "' ");
                Cursor jumlahAbsen = db.Selek("select count(waktu) as jmlabsen from handkey where "
                        + "nip_lama='" + nip + "' "
                        + "and waktu between '" + getDate(hari.getTime()) + " 00:00:00' and '" + getDate(hari.getTime()) + " 23:59:59' ");
                if (jumlahAbsen.moveToFirst()) {
                    jmlabs = jumlahAbsen.getInt(jumlahAbsen.getColumnIndex("jmlabsen"));
                }
                // The holiday and memo cursors are only used for whether they hold a row, so their
                // content is never read.
                if (jmlabs < 2 && !cekliburnas.moveToFirst() && !adahariini.moveToFirst()) {
                    CalendarDay day = CalendarDay.from(hari);
                    dates.add(day);
                }
                adahariini.close();
                cekliburnas.close();
                jumlahAbsen.close();
            }

            // Moves forward one calendar day while keeping the time of day, so the loop covers the
            // range day by day.
            hari.add(Calendar.DATE, 1);
        }
        TanggalDecorator.EventDecorator eventDecorator = new TanggalDecorator.EventDecorator(Color.RED, dates);
        calendarView.addDecorator(eventDecorator);
        calendarView.invalidateDecorators();
    }

    /**
     * Marks overtime days in green for sDate to eDate, using the same rules as showAbsensi: time
     * past 16:00 (16:30 on Friday) on normal weekdays, and the Masuk-to-Pulang span on weekday
     * holidays and weekends.
     */
    private void cariLemburPerBulan(){
        Collection<CalendarDay> date = new HashSet<>();
        Calendar maksimaltgl = Calendar.getInstance();
        maksimaltgl.setTime(eDate);
        Calendar hari = Calendar.getInstance();
        hari.setTime(sDate);
        while (hari.getTimeInMillis() <= maksimaltgl.getTimeInMillis()) {
            int jmlabs=0;
            // The punch count is only used by the holiday and weekend branches. Normal weekdays
            // need just a qualifying Pulang row.
            Cursor absen = db.Selek("select count(waktu) as jmlabsen from handkey where nip_lama='" + nip + "' "
                    + "and waktu between '" + getDate(hari.getTime()) + " 00:00:00' and '" + getDate(hari.getTime()) + " 23:59:59' ");
            if (absen.moveToFirst()) {
                jmlabs = absen.getInt(absen.getColumnIndex("jmlabsen"));
            }
            absen.close();
            if ((hari.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)&&(hari.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)){
                Cursor cekliburnas = db.Selek("select tgl_libur from liburnas where tgl_libur='"+getDate(hari.getTime())+"' ");
                if (!cekliburnas.moveToFirst()) {
                    Cursor adalemburSenin = db.Selek("select date(waktu) as tanggal from handkey "
                            + "where nip_lama='" + nip + "' "
                            + "and keterangan='Pulang' and date(waktu)='" + getDate(hari.getTime()) + "' "
                            + "and strftime('%s', time(waktu))-strftime('%s', '16:00:00') >= (60*60) "
                            + "and strftime('%w', waktu)>'0' and strftime('%w', waktu)<'5' ");
                    if (adalemburSenin.moveToFirst()) {
                        CalendarDay day = CalendarDay.from(hari);
                        date.add(day);
                    }
                    adalemburSenin.close();
                    Cursor adalemburJumat = db.Selek("select date(waktu) as tanggal from handkey "
                            + "where nip_lama='" + nip + "' "
                            + "and keterangan='Pulang' and date(waktu)='" + getDate(hari.getTime()) + "' "
                            + "and strftime('%s', time(waktu))-strftime('%s', '16:30:00') >= (60*60) "
                            + "and strftime('%w', waktu)=='5' ");
                    if (adalemburJumat.moveToFirst()) {
                        CalendarDay day = CalendarDay.from(hari);
                        date.add(day);
                    }
                    adalemburJumat.close();
                } else {
                    if (jmlabs>=2) {
                        Cursor cursorWaktuMasukHarian = db.Selek("select strftime('%s', time(waktu)) from handkey "
                                + "where nip_lama='" + nip + "' and keterangan='Masuk' and date(waktu)='" + getDate(hari.getTime()) + "' ");
                        Cursor cursorWaktuPulangHarian = db.Selek("select strftime('%s', time(waktu)) from handkey "
                                + "where nip_lama='" + nip + "' and keterangan='Pulang' and date(waktu)='" + getDate(hari.getTime()) + "' ");
                        if (cursorWaktuMasukHarian.moveToFirst() && cursorWaktuPulangHarian.moveToFirst()) {
                            // The integer division happens before widening to double. For example
                            // 5399 s gives 1.0, and 3599 s gives 0.0 and is not marked.
                            double selisihJam = (cursorWaktuPulangHarian.getInt(0) - cursorWaktuMasukHarian.getInt(0))/3600;
                            if (selisihJam>=1) {
                                CalendarDay day = CalendarDay.from(hari);
                                date.add(day);
                            }
                        }
                        cursorWaktuMasukHarian.close();
                        cursorWaktuPulangHarian.close();
                    }
                }
                cekliburnas.close();
            } else {
                if (jmlabs>=2) {
                    Cursor cursorWaktuMasukHarian = db.Selek("select strftime('%s', time(waktu)) from handkey "
                            + "where nip_lama='" + nip + "' and keterangan='Masuk' and date(waktu)='" + getDate(hari.getTime()) + "' ");
                    Cursor cursorWaktuPulangHarian = db.Selek("select strftime('%s', time(waktu)) from handkey "
                            + "where nip_lama='" + nip + "' and keterangan='Pulang' and date(waktu)='" + getDate(hari.getTime()) + "' ");
                    if (cursorWaktuMasukHarian.moveToFirst() && cursorWaktuPulangHarian.moveToFirst()) {
                        double selisihJam = (cursorWaktuPulangHarian.getInt(0) - cursorWaktuMasukHarian.getInt(0))/3600;
                        if (selisihJam>=1) {
                            CalendarDay day = CalendarDay.from(hari);
                            date.add(day);
                        }
                    }
                    cursorWaktuMasukHarian.close();
                    cursorWaktuPulangHarian.close();
                }
            }
            hari.add(Calendar.DATE, 1);
        }
        TanggalDecorator.EventDecorator eventDecorator = new TanggalDecorator.EventDecorator
                (Color.parseColor("#14a30f"), date);
        calendarView.addDecorator(eventDecorator);
        calendarView.invalidateDecorators();
    }

    /**
     * The profile counts as complete only when nip_baru, telp and ttduser are all non-empty.
     * Otherwise the user is shown a toast and sent to UbahProfil, and the method returns false so
     * callers stop.
     */
    private boolean cekNIPbaru(){
        if (preferences.getString("nip_baru", "").isEmpty() || preferences.getString("telp","").isEmpty() ||
                preferences.getString("ttduser","").isEmpty()) {
            Toast.makeText(getApplicationContext(), "Mohon Lengkapi Dulu Data Anda", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), UbahProfil.class));
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        // Runs every time the screen becomes visible, only to redirect an incomplete profile; the
        // result is not used here.
        cekNIPbaru();
        super.onStart();
    }

    /**
     * Syncs the range sDate–eDate. In the background it replaces the local punches with the
     * server's table and fetches the personal summary HTML. On the main thread it rebuilds every
     * decorator and shows the summary.
     */
    private class LoadData extends AsyncTask{
        boolean error;String htmlRekap="";

        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
            textRekap.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so only the spinner is reset and the
            // newer task does the redraw.
            refreshLayout.setRefreshing(false);
            super.onCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                Connection.Response response = Jsoup.connect(url + "loadAbsen.php")
                        .followRedirects(true)
                        .timeout(10000)
                        .data("sdate", getDate(sDate))
                        .data("edate", getDate(eDate))
                        .data("nip", nip)
                        .method(Connection.Method.GET)
                        .execute();
                // Local rows are replaced only after an HTTP 200. Deleting first means rows
                // removed on the server also disappear locally, and a repeated sync does not
                // duplicate rows.
                if (response.statusCode()==200){
                    db.Kueri("delete from handkey where nip_lama='" + nip + "' and date(waktu) between '" + getDate(sDate) + "' and '" + getDate(eDate) + "' ");
                    int cekth = 0;
                    // The first tr is the header row and is skipped through cekth. Columns 3 and 4
                    // of every later row hold the punch time and the machine name.
                    for (Element row : response.parse().select("tr")) {
                        if (cekth>0){
                            Elements tds = row.select("td");
                            String waktu = tds.get(3).text();
                            String mesin = tds.get(4).text();
                            String[] data = {nip, waktu, mesin};
                            db.insertHandkey(data);
                        }
                        cekth++;
                    }
                }
                // The summary is requested even when the punch request did not return 200. Any
                // exception in either request only sets error.
                htmlRekap = Jsoup.connect(url+"rekapAbsenPribadi.php")
                        .followRedirects(true)
                        .timeout(10000)
                        .data("bulan", getStringDateWithFormat(sDate, "MM"))
                        .data("tahun", getStringDateWithFormat(sDate, "yyyy"))
                        .data("niplama", nip)
                        .get().html();
                error = false;
            } catch (Exception e){error = true;}
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshLayout.setRefreshing(false);
            if (error) Snackbar.make(findViewById(R.id.root), "Koneksi gagal", Snackbar.LENGTH_SHORT).show();
            // The decorators are cleared first so stale marks from a previous month or sync do not
            // build up. The weekend decorator is added back before the data decorators.
            calendarView.removeDecorators();
            calendarView.addDecorator(new TanggalDecorator.SabtuMingguMerahDecorator());
            loadMemo();
            loadLiburnas();
            loadTidakAbsen();
            loadTelat();
            cariLemburPerBulan();
            calendarView.invalidateDecorators();
            textRekap.setVisibility(View.VISIBLE);
            // After a failed request htmlRekap is still "", so the summary area becomes empty but
            // visible.
            textRekap.setText(Html.fromHtml(htmlRekap));
            super.onPostExecute(o);
        }
    }

    /**
     * Tells the server to log out this NIP and its Firebase token. Only an exact "1" reply counts
     * as success.
     */
    private class Logout extends AsyncTask{
        private boolean error;
        private String errMsg, responText;

        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The token is read from a separate preferences file, so clearing the default
            // preferences later does not touch it.
            SharedPreferences mPrefs = getSharedPreferences(NotifikasiService.Firebase, MODE_PRIVATE);
            String myToken = mPrefs.getString(NotifikasiService.FirebaseId, "");
            try{
                responText = Jsoup.connect(url+"logout.php")
                        .followRedirects(true)
                        .data("niplama", nip)
                        .data("token", myToken)
                        .post().text();
                error=false;
            } catch (IOException e) {error=true;errMsg=e.toString();}
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshLayout.setRefreshing(false);
            if (!error && responText.equals("1")) {
                new AlarmReceiver().cancelAlarm(getApplicationContext());
                // commit writes synchronously, so the profile is gone before MainActivity starts
                // and reads the preferences.
                preferences.edit().clear().commit();
                // ShortcutManager exists only from API 25.
                if (android.os.Build.VERSION.SDK_INT >= 25) {
                    getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
                }
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Error: "+errMsg, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Posts one overtime entry for selectedDate. Parameters arrive in the order start time, end
     * time, description.
     */
    private class SimpanLembur extends AsyncTask{
        boolean eror;

        @Override
        protected void onPreExecute() {refreshLayout.setRefreshing(true);super.onPreExecute();}

        @Override
        protected Object doInBackground(Object[] objects) {
            String jammulai = objects[0].toString();
            String jamselesai = objects[1].toString();
            // Newlines become <br> before sending, which is why buatLembur reads saved text back
            // through Html.fromHtml.
            String output = objects[2].toString().trim().replace("\n", "<br>");
            try {
                Jsoup.connect(url + "simpanLembur.php")
                        .followRedirects(true)
                        .data("niplama", nip)
                        .data("tanggal", getDate(selectedDate))
                        .data("jammulai", jammulai)
                        .data("jamselesai", jamselesai)
                        .data("output", output)
                        .post();
                eror = false;
            } catch (Exception e) {eror = true;}
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshLayout.setRefreshing(false);
            if (eror) {
                Snackbar.make(findViewById(R.id.root), "Lembur Gagal Disimpan", Snackbar.LENGTH_SHORT).show();
            } else {
                // After a save, the same service start and resync as at startup run, so the saved
                // overtime is reloaded.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                } else {
                    startService(new Intent(getApplicationContext(), LoadMemoLibur.class));
                }
                loadDataAbsen();
                Snackbar.make(findViewById(R.id.root), "Lembur Sudah Disimpan", Snackbar.LENGTH_SHORT).show();
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Downloads the division summary for sDate's month as HTML and renders it with its own <style>
     * CSS into a landscape A4 PDF in the public Downloads folder. It then opens the file in an
     * external viewer.
     */
    private class CetakRekapBidang extends AsyncTask {
        private boolean error;
        private String errMsg;
        File file;

        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            FileOutputStream fos = null;
            try {

                org.jsoup.nodes.Document doc = Jsoup.connect(url + "rekapAbsenBidang.php")
                        .followRedirects(true)
                        .data("id_bidang", preferences.getString("id_bid_bag", "1"))
                        .data("bulan", getStringDateWithFormat(sDate, "MM"))
                        .data("tahun", getStringDateWithFormat(sDate, "yyyy"))
                        .data("idprop", idprop)
                        .data("idkab", idkab)
                        .get();
                // The h4 heading becomes the file name, with "/" replaced so it cannot act as a
                // path separator; for example "Rekap 03/2024" becomes "Rekap 03-2024".
                String namafile = doc.select("h4").text().trim().replace("/", "-");
                String css = doc.select("style").html().trim();

                String locPDF = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + namafile + ".pdf";
                file = new File(locPDF);

                // step 1: creation of a document-object
                Document document = new Document(PageSize.A4.rotate(), 30, 30, 20, 20);
                PdfWriter writer = PdfWriter.getInstance(document,
                        fos = new FileOutputStream(file));
                document.open();

                // Default CSS plus the page's own style block, so the PDF follows the page's
                // layout.
                CSSResolver cssResolver = XMLWorkerHelper.getInstance().getDefaultCssResolver(true);
                cssResolver.addCss(XMLWorkerHelper.getCSS(new ByteArrayInputStream(css.getBytes())));

                // Parsed tags pass through CSS resolution, then HTML handling, then the PDF
                // writer. Base64ImageProvider supplies the images.
                HtmlPipelineContext htmlContext = new HtmlPipelineContext(null);
                htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());
                htmlContext.setImageProvider(new Base64ImageProvider());

                PdfWriterPipeline pdf = new PdfWriterPipeline(document, writer);
                HtmlPipeline html = new HtmlPipeline(htmlContext, pdf);
                CssResolverPipeline css2 = new CssResolverPipeline(cssResolver, html);

                XMLWorker worker = new XMLWorker(css2, true);
                XMLParser xmlParser = new XMLParser(worker);
                // doc.html() is Jsoup's rewritten markup, which XMLParser reads as a byte stream.
                xmlParser.parse(new ByteArrayInputStream(doc.html().getBytes()));

                document.close();
                error = false;
            } catch (Exception e) {error = true;errMsg = e.toString();
                // A partly written file is closed and deleted, but only if the output stream was
                // opened before the failure.
                if (fos != null) {
                    try {fos.close();} catch (IOException ex) {}
                    file.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshLayout.setRefreshing(false);
            if (!error) {
                Toast.makeText(getApplicationContext(), "File disimpan di folder Download", Toast.LENGTH_LONG).show();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
                    // The file is shared through a FileProvider content Uri with a read grant, so
                    // another app can open it.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "melbelia.absensibpssumut.provider", file);
                    intent.setDataAndType(uri, mime);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception ex) {
                    Snackbar.make(findViewById(R.id.root), "Anda belum memasang aplikasi PDF viewer", Snackbar.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error: "+errMsg, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(o);
        }
    }

    /**
     * On each LoadMemoLibur broadcast, redraws the calendar from the local tables and starts a
     * fresh sync. It does nothing while a sync is running or before one has been created.
     */
    private class Penerima extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loadData != null) {
                if (loadData.getStatus() == AsyncTask.Status.RUNNING) return;
                calendarView.removeDecorators();
                calendarView.addDecorator(new TanggalDecorator.SabtuMingguMerahDecorator());
                // The new sync is RUNNING as soon as execute returns, so further broadcasts are
                // ignored until it finishes. The loaders below redraw at once from local data, and
                // the sync redraws again when it completes.
                loadDataAbsen();
                loadMemo();
                loadLiburnas();
                loadTelat();
                loadTidakAbsen();
                cariLemburPerBulan();
                calendarView.invalidateDecorators();
            }
        }
    }

    /**
     * Asks the server to pull one date from the attendance machines for this province, regency and
     * uid. The reply and any IOException are ignored, and afterwards a resync runs and the
     * LoadMemoLibur action is broadcast.
     */
    private class LoadAbsenServer extends AsyncTask{
        private String tgl, uid;

        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            tgl = objects[0].toString();
            uid = preferences.getString("uid", "");
            try {
                // The parameters go straight into the query string, unlike the other requests,
                // which use data().
                Jsoup.connect(url+"loadMesinAbsen.php?idprop="+idprop+"&idkab="+idkab+"&sdate="+tgl+"&uid="+uid)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .timeout(10000)
                        .get();
            } catch (IOException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshLayout.setRefreshing(false);
            // The sync starts before the broadcast is sent, so this activity's Penerima finds it
            // running and returns early unless the sync has already finished.
            loadDataAbsen();
            sendBroadcast(new Intent(LoadMemoLibur.action).putExtra("task", "LoadAbsenServer"));
            super.onPostExecute(o);
        }
    }

    /**
     * Checks Play for an update and, if one exists, starts a flexible update with request code 0.
     * The install listener is registered only in that case and completes the install once the
     * download is done.
     */
    private void cekAppUpdate(){
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE) {
                    try {
                        appUpdateManager.registerListener(installListener);
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                TanggalActivity.this,
                                0);
                    } catch (IntentSender.SendIntentException e) {}
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving always goes through launchReview, which finishes the
        // activity itself.
        launchReview(requestReview);
    }

    /**
     * Starts the review request early and keeps the manager in a field, because launchReview needs
     * the same manager instance.
     */
    private Task<ReviewInfo> requestReview() {
        manager = ReviewManagerFactory.create(this);
        return manager.requestReviewFlow();
    }

    private void launchReview(Task<ReviewInfo> requestReview) {
        // If the request has not finished or has failed by the time back is pressed, the activity
        // just finishes and no review is shown.
        if (requestReview != null && requestReview.isSuccessful()) {
            ReviewInfo reviewInfo = requestReview.getResult();
            manager.launchReviewFlow(TanggalActivity.this, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Finishes whatever the outcome of the review flow, since the completion
                    // listener does not check it.
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate and cekAppUpdate.
        unregisterReceiver(resiver);
        appUpdateManager.unregisterListener(installListener);
    }
}
