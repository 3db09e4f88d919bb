/*
 * Hosts the preference screen from R.xml.pengaturan in a fragment placed over the activity's
 * content view, with an up button that closes the activity.
 */
package melbelia.absensibpssumut;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pengaturan");
        // replace swaps out any fragment already in the content container, so a recreated activity
        // still shows a single settings fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Pengaturan())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so the framework can create the fragment again on its own when restoring it.
     */
    public static class Pengaturan extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pengaturan, rootKey);
        }
    }
}
