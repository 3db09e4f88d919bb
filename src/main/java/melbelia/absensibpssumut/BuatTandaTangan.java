/*
 * Lets the user draw a signature, saves it as a PNG in the app cache and hands the file path back
 * to the calling activity. The color picker opens once on start and again from the menu, and its
 * callback sets the pad's pen color. The OK action first checks that the pad is not empty. It then
 * writes the bitmap, returns RESULT_OK with the path in the "result" extra and closes.
 */
package melbelia.absensibpssumut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class BuatTandaTangan extends AppCompatActivity implements ColorPickerDialogListener {
    SignaturePad mSignaturePad;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buat_tanda_tangan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.exit);
        getSupportActionBar().setTitle("Buat Tanda Tangan");
        mSignaturePad = findViewById(R.id.signature_pad);
        // The picker opens right away so a color can be chosen before drawing; dismissing it
        // without a choice leaves the pen color unchanged.
        colorPickerDialog();



        // These callbacks are empty; clearing and saving are driven only by the menu items.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {

            }

            @Override
            public void onClear() {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (OK), 2 (clear) and 3 (color) are what onOptionsItemSelected checks. Items
        // show in the order added, so OK appears last.
        MenuItem clear= menu.add(Menu.NONE,2, Menu.NONE,"CLEAR");
        clear.setIcon(R.drawable.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem warna= menu.add(Menu.NONE,3, Menu.NONE,"WARNA");
        warna.setIcon(R.drawable.pickerwarna).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem tanda= menu.add(Menu.NONE,1, Menu.NONE,"OK");
        tanda.setIcon(R.drawable.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId()== android.R.id.home){
            finish();
        }
        if (item.getItemId()==1){
        if (mSignaturePad.isEmpty()){
            Toast.makeText(getApplicationContext(),"Anda Belum Menggambar",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getApplicationContext(),"Menyimpan",Toast.LENGTH_SHORT).show();
            // Passing true asks the pad to trim the blank space around the strokes, and the
            // transparent background keeps only the ink.
            Bitmap signatureBitmap = mSignaturePad.getTransparentSignatureBitmap(true);

            // The current time in milliseconds names the file, e.g. 1700000000000 gives
            // <cacheDir>/1700000000000.png, so each save normally gets a new file.
            long time = Calendar.getInstance().getTimeInMillis();
            String lokasi=getCacheDir() + "/" + time + ".png";
            File file= new File(lokasi);
            try {

                final FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect.
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();

            } catch (IOException e ) {
                // On a write failure the error text is shown and the method returns without
                // setting a result, so the activity stays open for another try.
                Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                return true;
            }

            Intent i = new Intent();
            // The caller reads the full path of the saved file from the "result" extra.
            i.putExtra("result",lokasi);
            setResult(Activity.RESULT_OK,i);
            finish();
        }}

        if (item.getItemId()==2){

            mSignaturePad.clear();
        }
        if(item.getItemId()==3){

            colorPickerDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void colorPickerDialog(){
        ColorPickerDialog.newBuilder()
                .setDialogType(ColorPickerDialog.TYPE_PRESETS)
                .setDialogTitle(R.string.pilihwarna)
                .setSelectedButtonText(R.string.pilih)
                .setAllowPresets(true)
                .setAllowCustom(true)
                .show(BuatTandaTangan.this);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // Only the chosen color is used; dialogId is ignored because this activity shows a single
        // picker.
        mSignaturePad.setPenColor(color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }
}
