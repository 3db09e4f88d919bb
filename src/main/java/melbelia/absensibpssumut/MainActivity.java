/*
 * Runs the login screen. A user is signed in with a NIP or username and a password, a set of
 * values saved from an earlier session, a Smart Lock credential, or the profile returned by the
 * LoginSSO activity. Each path fills the shared fields nip, pass and sso, along with the SSO
 * profile strings, and then starts the Login AsyncTask. That task posts them to the server, copies
 * the profile cells of the reply into default shared preferences and, on success, moves to
 * TanggalActivity through goToContent. On API 23 and up it also asks for the storage permission
 * and then the overlay permission.
 */
package melbelia.absensibpssumut;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own receiver for EasyPermissions results and for GoogleApiClient connection
 * events, so the Smart Lock flow starts from onConnected without any separate listener objects.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Request code for the Smart Lock save dialog. onActivityResult opens the content for this
     * code whatever the result, so declining the save never blocks entry.
     */
    public static final int RC_SAVE = 1;

    /**
     * Request code for the Smart Lock account picker. Only a RESULT_OK reply is turned into a
     * login attempt.
     */
    public static final int RC_READ = 3;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Stops resolveResult from launching a second resolution dialog while one is on screen. It is
     * cleared in the RC_READ branch of onActivityResult, including when the user cancels.
     */
    private boolean mIsResolving = false;
    /**
     * True while a credential request is pending, and set back to false in its result callback.
     */
    private boolean mIsRequesting = false;

    /**
     * preferences holds the login state ("user", "pass", "sso") and the profile copied from the
     * server. firebase is a separate private store, read only for the push token.
     */
    SharedPreferences preferences,firebase;
    /**
     * The non-empty values among nip, pass and sso decide which form Login posts. username through
     * idkab are filled from the LoginSSO result, and idprop and idkab are overwritten by the
     * server reply.
     */
    String nip, pass, sso, username, nipbaru, email, namasso, idprop, idkab, token;
    private String uid;

    /**
     * Request code for LoginSSO. Its result is read in the CHROME_CUSTOM_TAB_REQUEST_CODE branch
     * of onActivityResult.
     */
    private final int CHROME_CUSTOM_TAB_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().hide();

        //login smart lock
        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();

        // enableAutoManage ties connect and disconnect to this activity's lifecycle. Once
        // connected, onConnected may ask Smart Lock for stored credentials.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, 0, this)
                .addApi(Auth.CREDENTIALS_API,options)
                .build();

        logo = findViewById(R.id.logo);
        judul = findViewById(R.id.judul);
        bmasuk = findViewById(R.id.button);
        bsso = findViewById(R.id.sso);
        nip_lama = findViewById(R.id.nip_lama);
        password = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar);
        textInputNIP = findViewById(R.id.textInputNIP);
        textInputPwd = findViewById(R.id.textInputPwd);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string stands for "not stored". For example, a first launch gives nip = "",
        // pass = "" and sso = "", so the auto-login test below fails.
        nip = preferences.getString("user", "");
        pass = preferences.getString("pass", "");
        sso = preferences.getString("sso", "");

        firebase = getSharedPreferences(NotifikasiService.Firebase, MODE_PRIVATE);
        // This token is sent with every login post. It is "" until it has been stored under
        // NotifikasiService.FirebaseId.
        token = firebase.getString(NotifikasiService.FirebaseId,"");

        if(Build.VERSION.SDK_INT >= 23)
            cekPermissionWriteSDCard();

        // Logs in at once when a NIP was saved together with either a password or the SSO flag.
        // For example, user "123" with pass "" and sso "1" starts Login on the SSO branch.
        if ((!nip.isEmpty() && !pass.isEmpty()) ||
                (!nip.isEmpty() && !sso.isEmpty())){
            nip_lama.setText(nip);
            password.setText(pass);
            login = new Login().execute();
        }

        bmasuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nip = nip_lama.getText().toString();
                pass = password.getText().toString();

                // Both fields must be filled before a manual login is started.
                if (nip.equals("") || pass.isEmpty())
                    Snackbar.make(findViewById(R.id.root),
                            "NIP/Username & Password Harus diisi", Snackbar.LENGTH_SHORT).show();
                else
                    login = new Login().execute();
            }
        });

        // sso
        bsso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,LoginSSO.class);
                // The result comes back through onActivityResult with the user's profile extras.
                startActivityForResult(intent,CHROME_CUSTOM_TAB_REQUEST_CODE);

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cancelling the running task means onPostExecute is not called for it, so a late reply
        // cannot navigate or change the form after the user has left.
        if (login != null && login.getStatus() != AsyncTask.Status.FINISHED)
            login.cancel(true);
        super.onBackPressed();
    }

    //easy permission---------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    /**
     * Asks for permissions in a chain. Without storage access, the storage request goes first, and
     * onPermissionsGranted later moves on to the overlay check. With storage access, the overlay
     * settings open straight away if drawing overlays is not yet allowed.
     */
    private void cekPermissionWriteSDCard(){
        // jika ada permission
        String[] wSDCard = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if(EasyPermissions.hasPermissions(this,wSDCard)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    openOverlaySettings();
                }
            }
        }
        else{
            EasyPermissions.requestPermissions(this,
                    "Aplikasi ini membutuhkan izin." + "\n" + "Mohon pilih Izinkan/Allow.",
                    1,
                    wSDCard);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Second step of the chain: after storage is granted, overlay permission is asked for if
        // it is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                openOverlaySettings();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Snackbar.make(findViewById(R.id.root),"Mohon berikan izin Aplikasi ini.",
                Snackbar.LENGTH_INDEFINITE).show();
    }

    /**
     * Request code for the overlay settings screen. Its result only re-checks the permission and
     * shows a reminder.
     */
    private static final int RC_OVERLAY = 212;
    private void openOverlaySettings(){
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:"+getPackageName()));
        try {
            startActivityForResult(intent, RC_OVERLAY);
        }
        catch (ActivityNotFoundException catchEx){
        }
    }
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SAVE:
                // RC_SAVE ends in goToContent whether the save was accepted or not.
                goToContent();
                break;
            case RC_READ:
                if (resultCode == RESULT_OK) {
                    // The chosen credential travels in the result extras. Only RESULT_OK carries
                    // one.
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    processRetrievedCredential(credential);
                }
                // Cleared on every RC_READ result so that later resolutions can run.
                mIsResolving = false;
                break;
            case RC_OVERLAY:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Snackbar.make(findViewById(R.id.root),
                                "Mohon berikan izin Aplikasi ini.", Snackbar.LENGTH_INDEFINITE).show();
                    }
                }
                break;
            case CHROME_CUSTOM_TAB_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK){
                    // All seven extras are read and trimmed. The activity keeps only nip; the rest
                    // are sent on the SSO branch of Login.
                    nip = data.getStringExtra("niplama").trim();
                    username = data.getStringExtra("username").trim();
                    nipbaru = data.getStringExtra("nipbaru").trim();
                    email = data.getStringExtra("email").trim();
                    namasso = data.getStringExtra("nama").trim();
                    idprop = data.getStringExtra("idprop").trim();
                    idkab = data.getStringExtra("idkab").trim();
                    // The SSO flag and NIP are stored before the login runs, so a restart can log
                    // in again through SSO. Login removes "sso" again if the attempt fails.
                    preferences.edit().putString("sso","1").apply();
                    preferences.edit().putString("user", nip).apply();
                    sso = "1";
                    login = new Login().execute();
                }
                break;
        }
        super.onActivityResult(requestCode,resultCode, data);
    }

    /**
     * The running login task is kept so that onBackPressed can cancel it.
     */
    private AsyncTask login;
    TextView judul;
    Button bmasuk, bsso;
    EditText nip_lama, password;
    ImageView logo;
    TextInputLayout textInputNIP, textInputPwd;
    ProgressBar progressBar;

    //alarm
    public void setAlarmAbsen(){
        // The alarm is only scheduled when "hasSetAlarm" is false or missing.
        boolean alarmUp = preferences.getBoolean("hasSetAlarm", false);
        if(alarmUp == false) {
            AlarmReceiver ar = new AlarmReceiver();
            ar.setAlarm(getApplicationContext());
        }
    }

    /**
     * Builds the intent for TanggalActivity. On Android 7.1 and up it publishes two launcher
     * shortcuts, each with a two-intent back stack: TanggalActivity underneath, then the
     * shortcut's own screen on top. It then starts TanggalActivity and finishes this activity.
     */
    protected void goToContent(){
        Intent intent = new Intent(getApplicationContext(), TanggalActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

            ShortcutInfo cuti = new ShortcutInfo.Builder(this, "cuti")
                    .setShortLabel("Cuti Tahun Ini")
                    .setLongLabel("Cuti Tahun Ini")
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_home))
                    .setIntents(
                            new Intent[]{
                                    intent,
                                    new Intent(getApplicationContext(),RekapCuti.class)
                                            .setAction(Intent.ACTION_VIEW)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }

                    )
                    .build();

            ShortcutInfo ubahProfil = new ShortcutInfo.Builder(this, "profil")
                    .setShortLabel("Ubah Profil")
                    .setLongLabel("Ubah Profil")
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_profil))
                    .setIntents(
                            new Intent[]{
                                    intent,
                                    new Intent(getApplicationContext(),UbahProfil.class)
                                            .setAction(Intent.ACTION_VIEW)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }

                    )
                    .build();

            // setDynamicShortcuts replaces the whole dynamic set, so repeated logins leave exactly
            // these two shortcuts.
            shortcutManager.setDynamicShortcuts(Arrays.asList(cuti,ubahProfil));
        }
        startActivity(intent);
        // Finishing removes the login screen from the back stack after navigation.
        finish();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Turns off automatic sign-in, so a stored credential is returned by the request below or
        // offered through the picker rather than signed in silently. Credentials are requested
        // only when no saved login exists.
        Auth.CredentialsApi.disableAutoSignIn(mGoogleApiClient);

        // hanya request creds jika user belum log in
        if ((nip.isEmpty() && pass.isEmpty()) || (nip.isEmpty() && sso.isEmpty()))
            requestCredentials();
    }

    /**
     * Asks Smart Lock for a password credential. On success it is processed at once. When the
     * status is RESOLUTION_REQUIRED, the account picker is launched under RC_READ. Any other
     * failure does nothing, which leaves the manual form in use.
     */
    private void requestCredentials(){
        mIsRequesting = true;

        CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                .setSupportsPasswordLogin(true)
                .build();

        Auth.CredentialsApi.request(mGoogleApiClient, mCredentialRequest)
                .setResultCallback(new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(@NonNull CredentialRequestResult credentialRequestResult) {
                        mIsRequesting = false;
                        Status status = credentialRequestResult.getStatus();
                        if (status.isSuccess()){
                            Credential credential = credentialRequestResult.getCredential();
                            processRetrievedCredential(credential);
                        }
                        else {
                            if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)
                                resolveResult(status, RC_READ);
                        }
                    }
                });
    }

    /**
     * Takes the Smart Lock ID and password as the login pair and starts Login only when both are
     * non-null. The return value is always true.
     */
    private boolean processRetrievedCredential(Credential credential) {
        nip = credential.getId();
        pass = credential.getPassword();
        if(nip != null && pass != null)
            login = new Login().execute();
        return true;
    }

    /**
     * Does nothing while another resolution is showing. With a resolution available, it launches
     * the dialog and marks it as resolving. Without one, it calls goToContent, for both RC_READ
     * and RC_SAVE.
     */
    private void resolveResult(Status status, int requestCode){
        if (mIsResolving)
            return;

        if (status.hasResolution()){
            try {
                status.startResolutionForResult(this, requestCode);
                mIsResolving = true;
            }catch (IntentSender.SendIntentException e){
            }
        }
        else {
            goToContent();
        }
    }

    /**
     * Saves the credential to Smart Lock. Success opens the content directly, and failure goes
     * through resolveResult with RC_SAVE. Every path there either opens the content or waits for
     * the dialog result, which also does.
     */
    protected void saveCredential(Credential credential){
        Auth.CredentialsApi.save(mGoogleApiClient,credential)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            goToContent();
                        }
                        else {
                            resolveResult(status, RC_SAVE);
                        }
                    }
                });
    }

    /**
     * With no connection, onConnected never runs, so no Smart Lock request is made and manual,
     * saved or SSO login still works.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private class Login extends AsyncTask{
        /**
         * res holds the whole reply text and nama the user's name. error is decided in
         * doInBackground and read in onPostExecute on the UI thread.
         */
        String res, nama;
        boolean error;
        @Override
        protected void onPreExecute() {
            // Hides the form and buttons while the request runs. onPostExecute shows them again on
            // failure.
            progressBar.setVisibility(View.VISIBLE);
            bmasuk.setVisibility(View.GONE);
            bsso.setVisibility(View.GONE);
            textInputNIP.setVisibility(View.GONE);
            textInputPwd.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // POSTs the NIP and push token to login2.php, following redirects, with a 10 000
                // ms timeout.
                Connection koneksi = Jsoup.connect(TanggalActivity.url + "login2.php").
                        timeout(10 * 1000).
                        followRedirects(true).
                        ignoreContentType(true).
                        data("nip",nip).
                        data("token",token);

                // A password takes precedence. The SSO flag and profile extras are sent only when
                // pass is null or empty, and each null extra is skipped.
                if(pass != null && !pass.isEmpty()) {
                    koneksi.data("pass", pass);
                }
                else if(sso != null && !sso.isEmpty()) {
                    koneksi.data("sso",sso);

                    if(username != null)
                        koneksi.data("username",username);
                    if(nipbaru != null)
                        koneksi.data("nipbaru",nipbaru);
                    if(email != null)
                        koneksi.data("email",email);
                    if(namasso != null)
                        koneksi.data("nama",namasso);
                    if(idprop != null)
                        koneksi.data("idprop",idprop);
                    if(idkab != null)
                        koneksi.data("idkab",idkab);

                }

                Document dokumen = koneksi.post();

                res= dokumen.text();

                // Profile values come from td cells found by id. A cell that is missing gives "".
                // The local nip shadows the field, so the "nip" preference gets the server's value
                // while "user" later gets the typed or SSO value.
                uid = dokumen.select("td#uid").text();
                nama = dokumen.select("td#nama").text();
                String nip = dokumen.select("td#nip_lama").text();
                String telp = dokumen.select("td#telp").text();
                String id_status_user = dokumen.select("td#id_status_user").text();
                String status_user = dokumen.select("td#status_user").text();
                String id_bid_bag = dokumen.select("td#id_bid_bag").text();
                String bid_bag = dokumen.select("td#bid_bag").text();
                String nip_baru = dokumen.select("td#nip_baru").text();
                String ttduser = dokumen.select("td#ttduser").text();
                String kabid = dokumen.select("td#kabid").text();
                String nip_kabid = dokumen.select("td#nip_kabid").text();
                String ttd_kabid = dokumen.select("td#ttd_kabid").text();
                // These overwrite the fields, so LoadAbsenServer uses the values from the server.
                idprop = dokumen.select("td#idprop").text();
                idkab = dokumen.select("td#idkab").text();

                // Every profile value is written before success is checked, so a failed reply
                // stores empty strings over the previous profile.
                preferences.edit().putString("uid",uid).apply();
                preferences.edit().putString("nip",nip).apply();
                preferences.edit().putString("nama",nama).apply();
                preferences.edit().putString("telp",telp).apply();
                preferences.edit().putString("id_status_user",id_status_user).apply();
                preferences.edit().putString("status_user",status_user).apply();
                preferences.edit().putString("id_bid_bag",id_bid_bag).apply();
                preferences.edit().putString("bid_bag",bid_bag).apply();
                preferences.edit().putString("nip_baru",nip_baru).apply();
                preferences.edit().putString("ttduser",ttduser).apply();
                preferences.edit().putString("kabid",kabid).apply();
                preferences.edit().putString("nip_kabid",nip_kabid).apply();
                preferences.edit().putString("ttd_kabid",ttd_kabid).apply();
                preferences.edit().putString("idprop",idprop).apply();
                preferences.edit().putString("idkab",idkab).apply();

                // Success depends only on the nama cell being non-empty. A network or HTTP
                // IOException is also treated as failure.
                error = nama.isEmpty();

            } catch (IOException e) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if(!error){
                setAlarmAbsen();
                SinkronisasiData.ubahPrefVolume(preferences);
                // Stores the login pair so that the next onCreate logs in automatically.
                preferences.edit().putString("user",nip).apply();
                preferences.edit().putString("pass",pass).apply();
                // Runs separately from navigation. Its broadcast is sent after the GET ends,
                // whether it succeeded or failed.
                new LoadAbsenServer().execute();

                SinkronisasiData.ubahPrefVolume(preferences);

                // sso
                if (sso!= null && !sso.isEmpty()) {
                    goToContent();
                }
                else {
                    // Password logins are offered for saving only while the client is connected.
                    // Otherwise the app goes straight to the content.
                    if (mGoogleApiClient.isConnected()) {
                        Credential credential = new Credential.Builder(nip)
                                .setPassword(pass)
                                .setName(nama)
                                .build();

                        saveCredential(credential);
                    }
                    else
                        goToContent();
                }
            }
            else{
                // On failure the message is shown and the form is restored. The SSO flag is
                // removed so the next launch does not retry the SSO login automatically.
                Snackbar.make(findViewById(R.id.root),
                        "Login Gagal", Snackbar.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                bmasuk.setVisibility(View.VISIBLE);
                bsso.setVisibility(View.VISIBLE);
                textInputNIP.setVisibility(View.VISIBLE);
                textInputPwd.setVisibility(View.VISIBLE);

                if (sso!= null && !sso.isEmpty())
                preferences.edit().remove("sso").apply();
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Sends a GET to loadMesinAbsen.php with idprop and idkab from the last login and ignores the
     * reply body. It then broadcasts that the task has finished.
     */
    private class LoadAbsenServer extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                Jsoup.connect(TanggalActivity.url + "loadMesinAbsen.php?idprop="+ idprop + "&idkab=" + idkab).
                        followRedirects(true).
                        ignoreContentType(true).
                        timeout(10000).
                        get();
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The "task" extra names this job for receivers listening on LoadMemoLibur.action.
            sendBroadcast(new Intent(LoadMemoLibur.action).putExtra("task","LoadAbsenServer"));
            super.onPostExecute(o);
        }
    }
}
