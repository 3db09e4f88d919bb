/*
 * Shows an about screen built in code: a padded TextView with the app name and the build's version
 * name, plus an up button that finishes the activity.
 */
package melbelia.absensibpssumut;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Tentang extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tentang = new TextView(this);
        // These padding values are raw pixels, not density-independent units.
        tentang.setPadding(48, 48, 48, 48);
        tentang.setText(getString(R.string.app_name) + "\nVersi " + BuildConfig.VERSION_NAME);
        setContentView(tentang);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Tentang Aplikasi");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
