/*
 * Lets the user edit their profile: new NIP, name, phone, an optional password change and a
 * signature image. The fields are filled from the default SharedPreferences and checked on save. A
 * GantiPass AsyncTask then posts them with Jsoup. If the server replies "1", the new values go
 * back into preferences and a Credential is saved through the Google Credentials API before the
 * activity closes. The signature comes either from BuatTandaTangan or from the ImagePicker→UCrop
 * flow. Both end in onActivityResult, which keeps the image bytes as Base64 in ttduser and as a
 * stream for the upload.
 */
package melbelia.absensibpssumut;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.yalantis.ucrop.UCrop;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UbahProfil extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    SharedPreferences preferences;
    CheckBox toggleUbahPass;
    FloatingActionButton save;
    TextInputEditText telp,ulangipass,oldpass,newpass,nama,nip,nip_baru;
    ProgressBar progressBar;
    ScrollView scrollKonten;
    /**
     * Strings copied from preferences in onCreate; snama, stelp, snip_baru and snew_pass are
     * overwritten from the form on save, before GantiPass reads them on its worker thread.
     */
    String snip,spass,snip_baru,snama,snew_pass,stelp,ttduser;
    /**
     * Holds the new signature bytes for the multipart upload; it is rebuilt every time a new image
     * is read.
     */
    private InputStream inputStreamTTD;
    /**
     * Request code for BuatTandaTangan, checked in onActivityResult beside UCrop.REQUEST_CROP and
     * MainActivity.RC_SAVE.
     */
    private int BUAT_TTD = 1001;
    /**
     * Becomes true once a new signature file has been read on this screen; it controls both the
     * upload part and the write of ttduser to preferences.
     */
    private boolean adaFileTTD = false;
    private Handler h = new Handler();
    /**
     * Mirrors the password checkbox (1 checked, 0 not); it is sent as the "ubahpass" form field
     * and decides whether the new password is stored.
     */
    private int ubahpass = 0;
    private ImageView imgTTD;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set once a save-resolution dialog has been launched, so resolveResult starts no second one.
     */
    private boolean mIsResolving = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubah_profil);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

// Set up the CredentialsApi
        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle;
        // the forced save dialog options are applied to the Credentials API.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, 0, this)
                .addApi(Auth.CREDENTIALS_API, options)
                .build();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nip = findViewById(R.id.nip_lama);
        nip_baru=findViewById(R.id.nip_baru);
        nama = findViewById(R.id.nama);
        telp = findViewById(R.id.telp);
        toggleUbahPass = findViewById(R.id.ubahpass);
        oldpass = findViewById(R.id.oldpass);
        newpass = findViewById(R.id.newpass);
        ulangipass = findViewById(R.id.ulangipass);
        save = findViewById(R.id.simpan);
        progressBar = findViewById(R.id.progressBar);
        scrollKonten = findViewById(R.id.scrollKonten);
        imgTTD = findViewById(R.id.imgttd);

        // Every key defaults to an empty string, so an empty ttduser means no signature has been
        // stored yet.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        snip = preferences.getString("nip","");
        spass = preferences.getString("pass","");
        snip_baru = preferences.getString("nip_baru","");
        snama = preferences.getString("nama","");
        stelp = preferences.getString("telp","");
        ttduser=preferences.getString("ttduser","");

        nip.setText(snip);
        nip_baru.setText(snip_baru);
        nama.setText(snama);
        telp.setText(stelp);
        // A stored signature is decoded from Base64 into a bitmap and shown; tapping it opens the
        // signature screen to replace it.
        if(!ttduser.isEmpty()) {
            byte[] decodedByte = Base64.decode(ttduser, Base64.DEFAULT);
            Bitmap temp = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
            imgTTD.setImageBitmap(temp);
            imgTTD.setVisibility(View.VISIBLE);
            imgTTD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    klikScanTTD(v);
                }
            });
        }

        // The three password fields are editable only while the box is checked, and ubahpass
        // follows the same state.
        toggleUbahPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        oldpass.setEnabled(true);
                        newpass.setEnabled(true);
                        ulangipass .setEnabled(true);
                        ubahpass = 1;
                    }else{
                        oldpass.setEnabled(false);
                        newpass.setEnabled(false);
                        ulangipass .setEnabled(false);
                        ubahpass = 0;
                    }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure, which gets focus and
                // an inline error: new NIP, name, phone, then the signature.
                if(nip_baru.getText().toString().trim().isEmpty()){
                    nip_baru.requestFocus();
                    nip_baru.setError("Jangan Kosong");
                }else if(nama.getText().toString().trim().isEmpty()){
                    nama.requestFocus();
                    nama.setError("Jangan Kosong");
                }else if(telp.getText().toString().trim().isEmpty()){
                    telp.requestFocus();
                    telp.setError("Jangan Kosong");
                }else if(ttduser.isEmpty() && !adaFileTTD){
                    Snackbar.make(findViewById(R.id.root),"Mohon Isi Scan Tanda Tangan",Snackbar.LENGTH_SHORT)
                            .show();
                }else{
                    // Password checks run only when the toggle is on. The old password is compared
                    // locally against the stored "pass". For example, with spass "abc", old "abc",
                    // new "xyz" and repeat "xyz", all six checks pass; a new password of "abc"
                    // would be rejected.
                    if(toggleUbahPass.isChecked()) {
                        if(oldpass.getText().toString().isEmpty()){
                            oldpass.requestFocus();
                            oldpass.setError("Jangan Kosong");
                            return;
                        }
                        if(ulangipass.getText().toString().isEmpty()){
                            ulangipass.requestFocus();
                            ulangipass.setError("Jangan Kosong");
                            return;
                        }
                        if(newpass.getText().toString().isEmpty()){
                            newpass.requestFocus();
                            newpass.setError("Jangan Kosong");
                            return;
                        }
                        if(!oldpass.getText().toString().equals(spass)){
                            oldpass.requestFocus();
                            oldpass.setError("Password Lama Salah");
                            return;
                        }
                        if(!newpass.getText().toString().equals(ulangipass.getText().toString())){
                            ulangipass.requestFocus();
                            ulangipass.setError("Password Yang Diulangi Tidak Sama");
                            return;
                        }
                        if(newpass.getText().toString().equals(spass)){
                            newpass.requestFocus();
                            newpass.setError("Password Baru Tidak Boleh Sama Dengan Password Lama");
                            return;
                        }
                    }
                    // snew_pass is read even when the toggle is off, so the disabled field's text
                    // is sent together with ubahpass=0.
                    snama= nama.getText().toString();
                    stelp= telp.getText().toString();
                    snip_baru=nip_baru.getText().toString();
                    snew_pass = newpass.getText().toString();
                    new GantiPass().execute();
                }
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Starts the signature screen; its result returns to onActivityResult with BUAT_TTD.
     */
    public void klikScanTTD(View view) {
        Intent intent = new Intent(UbahProfil.this, BuatTandaTangan.class);
        startActivityForResult(intent, BUAT_TTD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //-------------ucrop --------------------
        UCrop.Options options = new UCrop.Options();
        options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
        options.setToolbarTitle("Edit Gambar");
        options.setShowCropGrid(false);
        options.setFreeStyleCropEnabled(true);

        // A picked image is not used directly; it is sent to UCrop, whose result comes back here
        // as UCrop.REQUEST_CROP. The cache file name is the current time in milliseconds plus the
        // original name, so repeated picks get separate files.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Get a list of picked images
            Image image = ImagePicker.getFirstImageOrNull(data);
            String namaFile = image.getPath();
            String fileName = image.getName();
            String tujuan = getCacheDir() + "/" + Calendar.getInstance().getTimeInMillis() + fileName;
            File file = new File(tujuan);
            UCrop.of(Uri.fromFile(new File(namaFile)), Uri.fromFile(file))
                    .withOptions(options)
                    .start(this);
        }

        // Both the signature screen and the crop step end here with a file URI in temp; the image
        // is then shown and read.
        if (resultCode == RESULT_OK && (requestCode == BUAT_TTD || requestCode == UCrop.REQUEST_CROP)) {
            Uri temp;
            if (requestCode == UCrop.REQUEST_CROP) {
                temp = UCrop.getOutput(data);
                // A compression error is only shown in a snackbar, and the crop output URI is
                // still used below.
                try {
                    //compress
                    Compressor compressedImageFile = new Compressor(this)
                            .setQuality(70)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG);
                    compressedImageFile.compressToFile(new File(temp.getPath()));
                } catch (IOException e) {
                    Snackbar.make(findViewById(R.id.root),e.toString(),Snackbar.LENGTH_SHORT).show();
                }
            } else {
                // BuatTandaTangan returns its file location as the "result" string extra; only its
                // path part is used when reading.
                temp = Uri.parse(data.getStringExtra("result"));
            }
            imgTTD.setImageURI(temp);
            imgTTD.setVisibility(View.VISIBLE);
            // The whole file is read into memory once and kept two ways: Base64 for preferences on
            // success, and a stream for the upload. If reading throws, adaFileTTD and ttduser keep
            // their previous values.
            try {
                InputStream is = new FileInputStream(temp.getPath());
                byte[] bytes = IOUtils.toByteArray(is);
                is.close();
                ttduser = Base64.encodeToString(bytes, Base64.DEFAULT);
                inputStreamTTD = new ByteArrayInputStream(bytes);
                adaFileTTD = true;
            } catch (Exception e) {
                Snackbar.make(findViewById(R.id.root),e.toString(),Snackbar.LENGTH_SHORT).show();
            }
        }

        // The Credentials save-resolution dialog returns here; the activity closes whatever the
        // user chose.
        if (requestCode == MainActivity.RC_SAVE){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Raw AsyncTask: the error flag is written in doInBackground and read in onPostExecute on the
     * UI thread.
     */
    private class GantiPass extends AsyncTask{

        boolean error;

        @Override
        protected void onPreExecute() {
            // The form and button are hidden while the request runs and are shown again only on
            // failure.
            progressBar.setVisibility(View.VISIBLE);
            scrollKonten.setVisibility(View.GONE);
            save.hide();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                Document response;

                // The stored old NIP is sent as "nip", beside the edited values. ignoreContentType
                // lets Jsoup accept a plain-text reply, and the timeout is 10 seconds.
                Connection connection = Jsoup.connect(TanggalActivity.url + "ubahPwd.php")
                        .followRedirects(true)
                        .timeout(10000)
                        .ignoreContentType(true)
                        .data("nip",snip)
                        .data("pass",snew_pass)
                        .data("nip_baru",snip_baru)
                        .data("nama",snama)
                        .data("telp",stelp)
                        .data("ubahpass",String.valueOf(ubahpass));

                // The stream was read to its end by any earlier attempt; reset rewinds it to the
                // start so a retry sends the full image. The file part is added only when a new
                // signature exists.
                if(adaFileTTD) {
                    inputStreamTTD.reset();
                    connection.data("filettd", "filettd", inputStreamTTD);
                }

                response = connection.post();

                String text = response.text();
                text = text.trim();
                // Success requires the trimmed body text to be exactly "1"; any other reply, or an
                // IOException, counts as failure.
                if (text.equals("1")) {
                    error = false;
                }else{
                    error = true;
                }
            } catch (IOException e) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            // On failure the form comes back with its entered values, so the user can press save
            // again.
            if(error){
                Snackbar.make(findViewById(R.id.root),"Gagal Ubah Profil",Snackbar.LENGTH_SHORT)
                        .show();
                progressBar.setVisibility(View.GONE);
                scrollKonten.setVisibility(View.VISIBLE);
                save.show();
            }else{
                Snackbar.make(findViewById(R.id.root),"Sukses Ubah Profil",Snackbar.LENGTH_SHORT)
                        .show();
                // Preferences are updated only after the server confirmed. ttduser is written only
                // for a new signature, and pass only when the password was changed.
                preferences.edit().putString("nama",snama).apply();
                preferences.edit().putString("telp",stelp).apply();
                preferences.edit().putString("nip_baru",snip_baru).apply();
                if(adaFileTTD)
                    preferences.edit().putString("ttduser",ttduser).apply();
                if(ubahpass==1) {
                    preferences.edit().putString("pass", snew_pass).apply();
                    // When the client is connected, the credential is keyed by the old NIP and
                    // includes the new password. The activity then closes from the save callback
                    // or from the resolution result, not here.
                    if (mGoogleApiClient.isConnected()) {
                        Credential newCredential = new Credential.Builder(snip)
                                .setPassword(snew_pass)
                                .setName(snama)
                                .build();
                        saveCredential(newCredential);
                    } else {
                        finish();
                    }
                }else{
                    // Without a password change the credential carries only the id and name.
                    if (mGoogleApiClient.isConnected()) {
                        Credential newCredential = new Credential.Builder(snip).setName(snama).build();
                        saveCredential(newCredential);
                    }else {
                        finish();
                    }
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Asks the Credentials API to delete the given credential for this client; the callback reads
     * the status but changes no state.
     */
    private void deleteCredential(Credential credential) {
        Auth.CredentialsApi.delete(mGoogleApiClient, credential).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        status.isSuccess();
                    }
                });
    }

    /**
     * Launches the API's resolution UI once, with its result routed to onActivityResult under
     * requestCode. With no resolution available, the screen just closes. If sending the intent
     * fails, mIsResolving stays false and the screen stays open.
     */
    private void resolveResult(Status status, int requestCode) {
        // Only one resolution at a time.
        if (mIsResolving) {
            return;
        }
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(this, requestCode);
                mIsResolving = true;
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            finish();
        }
    }

    /**
     * A direct success closes the activity; otherwise resolveResult may show a confirmation dialog
     * whose result arrives as MainActivity.RC_SAVE.
     */
    protected void saveCredential(Credential cred) {
        Auth.CredentialsApi.save(mGoogleApiClient, cred).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            finish();
                        } else {
                            // Try to resolve the save request.
                            resolveResult(status, MainActivity.RC_SAVE);
                        }
                    }
                });
    }
    /**
     * The connection callbacks are required by the implemented interfaces and do nothing here;
     * isConnected is checked only when a credential is about to be saved.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
