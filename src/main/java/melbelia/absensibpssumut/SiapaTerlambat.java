/*
 * Shows last month's top three staff by total lateness time and by number of late days, then
 * closes itself ten seconds after both rankings have data. onCreate works out the month and year
 * and draws whatever rows the local siapaterlat table already holds. It also starts
 * LoadSiapaTerlambat, which scrapes the server page into that table and then redraws.
 * tampilkanTerlambat is the only method that fills the views; it runs on both paths and starts the
 * closing countdown once both queries return rows.
 */
package melbelia.absensibpssumut;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import melbelia.absensibpssumut.util.database;

import java.io.IOException;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SiapaTerlambat extends AppCompatActivity
{

    database db;
    TextView timer;
    CircularImageView imgtl1, imgtl2, imgtl3;
    /**
     * Each ranking has three slots, and slot 3 takes the first row of the descending query. So the
     * highest value lands in the views ending in 3 and the third highest in those ending in 1.
     */
    TextView namatl1, namatl2, namatl3, jmlwaktutl1, jmlwaktutl2, jmlwaktutl3;
    /**
     * The same three slots, for the ranking by number of late days.
     */
    CircularImageView imgtl1hr, imgtl2hr, imgtl3hr;
    TextView namatl1hr, namatl2hr, namatl3hr, jmlwaktutl1hr, jmlwaktutl2hr, jmlwaktutl3hr;
    
    /**
     * Month and year strings serve both as request parameters and as the filter of the local
     * queries, so cached and fetched rows refer to the same period.
     */
    String idprop,idkab,bulan,tahun;
    SharedPreferences preferences;

    ShimmerFrameLayout shimmerFrameLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siapa_terlambat);
        db = new database(getApplicationContext());
        
        Calendar cal = Calendar.getInstance();
        // The report covers the month before the current one. In March, bulan becomes 2 with the
        // current year. In January the month is not above limit, so bulan becomes 12 and the year
        // is decremented.
        int limit = 1;
        int bln = cal.get(Calendar.MONTH) + 1 > limit ? cal.get(Calendar.MONTH) + 1 - 1 : 12;
        int bul =  cal.get(Calendar.MONTH) + 1;
        int thn = cal.get(Calendar.YEAR);
        if (bul <= limit)
            thn = thn - 1;
    
        bulan=String.valueOf(bln);
        tahun=String.valueOf(thn);
    
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Region codes fall back to "12" and "00" when nothing was saved.
        idprop = preferences.getString("idprop", "12");
        idkab = preferences.getString("idkab", "00");
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        
        timer = findViewById(R.id.timer);
        
        imgtl1 = findViewById(R.id.imgtl1);
        imgtl2 = findViewById(R.id.imgtl2);
        imgtl3 = findViewById(R.id.imgtl3);
        namatl1 = findViewById(R.id.namatl1);
        namatl2 = findViewById(R.id.namatl2);
        namatl3 = findViewById(R.id.namatl3);
        jmlwaktutl1 = findViewById(R.id.jmlwaktutl1);
        jmlwaktutl2 = findViewById(R.id.jmlwaktutl2);
        jmlwaktutl3 = findViewById(R.id.jmlwaktutl3);
        
        imgtl1hr = findViewById(R.id.imgtl1hr);
        imgtl2hr = findViewById(R.id.imgtl2hr);
        imgtl3hr = findViewById(R.id.imgtl3hr);
        namatl1hr = findViewById(R.id.namatl1hr);
        namatl2hr = findViewById(R.id.namatl2hr);
        namatl3hr = findViewById(R.id.namatl3hr);
        jmlwaktutl1hr = findViewById(R.id.jmlwaktutl1hr);
        jmlwaktutl2hr = findViewById(R.id.jmlwaktutl2hr);
        jmlwaktutl3hr = findViewById(R.id.jmlwaktutl3hr);
    
        // Cached rows are drawn at once while the fetch runs in the background; onPostExecute
        // redraws after the table has been updated.
        new LoadSiapaTerlambat().execute();
        tampilkanTerlambat();
    }
    
    /**
     * Ticks every second for ten seconds and shows whole seconds left by integer division, so 9500
     * ms shows 9, then finishes the activity. Each call starts its own timer.
     */
    private void countDown()
    {
        // tutup activity setelah 10 detik
        new CountDownTimer(10000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                timer.setText(millisUntilFinished / 1000 + "");
            }
            
            public void onFinish()
            {
                finish();
            }
            
        }.start();
    }
    
    
    /**
     * Runs two queries over the same month and year and fills each ranking in descending order. It
     * stops early when fewer than three rows exist, so the remaining slots keep their layout
     * defaults.
     */
    private void tampilkanTerlambat()
    {
        boolean ok1=false, ok2=false;
        
        // Rows are sorted by detikkjk, while the label shows the row's stringkjk text.
        Cursor cur = db.Selek("select * from siapaterlat where bulan='" + bulan + "' and tahun='" + tahun + "' order by detikkjk desc");
        if (cur.moveToFirst())
        {
            ok1=true;
            namatl3.setText(cur.getString(cur.getColumnIndex("nama")));
            jmlwaktutl3.setText(cur.getString(cur.getColumnIndex("stringkjk")));
            // An empty foto leaves the image view as laid out; otherwise Picasso loads the URL and
            // shows ic_profil until it arrives.
            if (!cur.getString(cur.getColumnIndex("foto")).isEmpty())
                Picasso.with(getApplicationContext()).load(cur.getString(cur.getColumnIndex("foto"))).placeholder(R.drawable.ic_profil).into(imgtl3);
            
            if (cur.moveToNext())
            {
                namatl2.setText(cur.getString(cur.getColumnIndex("nama")));
                jmlwaktutl2.setText(cur.getString(cur.getColumnIndex("stringkjk")));
                if (!cur.getString(cur.getColumnIndex("foto")).isEmpty())
                    Picasso.with(getApplicationContext()).load(cur.getString(cur.getColumnIndex("foto"))).placeholder(R.drawable.ic_profil).into(imgtl2);
            
                if (cur.moveToNext())
                {
                    namatl1.setText(cur.getString(cur.getColumnIndex("nama")));
                    jmlwaktutl1.setText(cur.getString(cur.getColumnIndex("stringkjk")));
                    if (!cur.getString(cur.getColumnIndex("foto")).isEmpty())
                        Picasso.with(getApplicationContext()).load(cur.getString(cur.getColumnIndex("foto"))).placeholder(R.drawable.ic_profil).into(imgtl1);
                }
            }
        }
        cur.close();
    
        Cursor cur2 = db.Selek("select * from siapaterlat where bulan='" + bulan + "' and tahun='" + tahun + "' order by jmlhariterlat desc");
        if (cur2.moveToFirst())
        {
            ok2=true;
            namatl3hr.setText(cur2.getString(cur2.getColumnIndex("nama")));
            jmlwaktutl3hr.setText(cur2.getString(cur2.getColumnIndex("jmlhariterlat")) + " hari");
            if (!cur2.getString(cur2.getColumnIndex("foto")).isEmpty())
                Picasso.with(getApplicationContext()).load(cur2.getString(cur2.getColumnIndex("foto"))).placeholder(R.drawable.ic_profil).into(imgtl3hr);
    
            if (cur2.moveToNext())
            {
                namatl2hr.setText(cur2.getString(cur2.getColumnIndex("nama")));
                jmlwaktutl2hr.setText(cur2.getString(cur2.getColumnIndex("jmlhariterlat")) + " hari");
                if (!cur2.getString(cur2.getColumnIndex("foto")).isEmpty())
                    Picasso.with(getApplicationContext()).load(cur2.getString(cur2.getColumnIndex("foto"))).placeholder(R.drawable.ic_profil).into(imgtl2hr);
    
                if (cur2.moveToNext())
                {
                    namatl1hr.setText(cur2.getString(cur2.getColumnIndex("nama")));
                    jmlwaktutl1hr.setText(cur2.getString(cur2.getColumnIndex("jmlhariterlat")) + " hari");
                    if (!cur2.getString(cur2.getColumnIndex("foto")).isEmpty())
                        Picasso.with(getApplicationContext()).load(cur2.getString(cur2.getColumnIndex("foto"))).placeholder(R.drawable.ic_profil).into(imgtl1hr);
                }
            }
        }
        cur2.close();

        // The shimmer is hidden and the countdown started only when both queries found rows. If
        // either is empty, the screen stays open until it is closed from the menu.
        if (ok1 && ok2)
        {
            shimmerFrameLayout.hideShimmer();
            countDown();
        }
    }
    
    /**
     * Downloads the ranking page for the chosen month and writes each entry into siapaterlat. Only
     * an IOException sets error.
     */
    private class LoadSiapaTerlambat extends AsyncTask
    {
        boolean error;
        @Override
        protected void onPreExecute()
        {
            shimmerFrameLayout.showShimmer(true);
            super.onPreExecute();
        }
    
        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                Document doc = Jsoup.connect(TanggalActivity.url + "siapaTerlambat.php")
                        .data("idprop", idprop).data("idkab", idkab).data("bulan", bulan).data("tahun", tahun).get();
                // Each div#terlatwaktu block is one person: child divs carry the fields, and the
                // first img gives the photo URL.
                for (Element ell : doc.select("div#terlatwaktu"))
                {
                    String jmlhari = ell.select("div#jmlhariterlat").text();
                    String detikkjk = ell.select("div#detikkjk").text();
                    String stringkjk = ell.select("div#stringkjk").text();
                    String nama = ell.select("div#nama").text();
                    String niplama = ell.select("div#niplama").text();
                
                    String foto = ell.select("img").first().attr("src");
    
                    // Values are in the order passed to both insertSiapaTerlat and
                    // updateSiapaTerlat: nama, foto, stringkjk, detikkjk, jmlhari, niplama, bulan,
                    // tahun.
                    String[] valuesSiapaTerlat = {nama, foto, stringkjk, detikkjk, jmlhari, niplama, bulan, tahun};
                    // When the insert reports false, the same values go to updateSiapaTerlat
                    // instead, so fetching a month already stored does not stop the loop.
                    if (!db.insertSiapaTerlat(valuesSiapaTerlat)) db.updateSiapaTerlat(valuesSiapaTerlat);
                
                }
    
            }catch (IOException e)
            {
               error=true;
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Object o)
        {
            // The snackbar reports the failure, but whatever rows are cached are still drawn
            // below.
            if (error)
                Snackbar.make(findViewById(R.id.root), "Data Gagal Dimuat", Snackbar.LENGTH_LONG).show();
            
            shimmerFrameLayout.hideShimmer();
            tampilkanTerlambat();
            super.onPostExecute(o);
        }
    }
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 1 is the value matched in onOptionsItemSelected to close the screen.
        menu.add(Menu.NONE, 1, Menu.NONE, "Tutup").setIcon(R.drawable.exit).setShowAsAction((MenuItem.SHOW_AS_ACTION_ALWAYS));
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId()==1)
            finish();
        
        return super.onOptionsItemSelected(item);
    }
}
