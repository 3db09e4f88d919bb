/*
 * Shows a memo's attachment image in a zoomable view, fetched by Picasso from a server page keyed
 * by the memo id and niplama from the launching intent. Pull-to-refresh loads it again, and the
 * Picasso callback turns the spinner off on either success or failure.
 */
package melbelia.absensibpssumut;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class LihatLampiran extends AppCompatActivity implements Callback {
    PhotoView photoView;
    SwipeRefreshLayout swipeRefreshLayout;
    private String idmemo, niplama;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lihat_lampiran);
        photoView = findViewById(R.id.photoView);
        swipeRefreshLayout = findViewById(R.id.refreshLayout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Lampiran Memo");
        // The activity must be started with extras. A missing key falls back to an empty string,
        // which is still sent in the query.
        idmemo = getIntent().getExtras().getString("idmemo", "");
        niplama = getIntent().getExtras().getString("niplama", "");
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadImages();
            }
        });
        loadImages();

    }

    private void loadImages() {
        // The spinner is switched on here so both the first load and a refresh show it until
        // onSuccess or onError ends it.
        swipeRefreshLayout.setRefreshing(true);
        Picasso.with(this).load("http://absensi.example/pengolahan/absensisumut/fungsi/lihatLampiranMemo.php?idmemo=" + idmemo + "&niplama=" + niplama).into(photoView, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSuccess() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onError() {
        // Any load failure, a network error included, is reported as there being no attachment.
        Toast.makeText(getApplicationContext(), "Tidak Ada Lampiran", Toast.LENGTH_LONG).show();
        swipeRefreshLayout.setRefreshing(false);
    }
}
