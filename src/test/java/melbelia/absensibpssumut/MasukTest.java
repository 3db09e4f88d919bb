/*
 * Robolectric tests of signing in on MainActivity: by typed NIP and password, from credentials
 * already in prefs, through the LoginSSO web page, through a Smart Lock Credential result, and the
 * permission requests shown on opening. A sign-in that works is checked with keKalender, which
 * expects TanggalActivity to be started and MainActivity to finish. masukDenganPassword also
 * checks what sign-in leaves behind: profile values in prefs, scheduled alarms, a LoadAbsenServer
 * broadcast and the dynamic shortcuts.
 */
package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.auth.api.credentials.Credential;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MasukTest extends AppTest {
    /**
     * Builds MainActivity to the resumed state and runs selesai() before the test reads it.
     */
    private MainActivity buka() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        selesai();
        return main;
    }

    /**
     * Fills both fields, taps the sign-in button and runs selesai(), so the outcome is on screen
     * when checked.
     */
    private void isi(MainActivity main, String nip, String pass) {
        ((EditText) main.findViewById(R.id.nip_lama)).setText(nip);
        ((EditText) main.findViewById(R.id.password)).setText(pass);
        klik(main.findViewById(R.id.button));
        selesai();
    }

    /** The calendar opened next, past the permission screen the host shows; the sign-in screen closed. */
    private void keKalender(MainActivity main) {
        Intent next;
        // Intents started without a component are passed over; the first one naming a class must
        // be TanggalActivity.
        do next = shadowOf(app).getNextStartedActivity(); while (next.getComponent() == null);
        assertEquals(TanggalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void masukDenganPassword() {
        MainActivity main = buka();
        isi(main, ANDI, "");
        // An empty password gets the fill-in message and a wrong one 'Login Gagal', and the form
        // stays visible for another try.
        assertTrue(layar(main).contains("NIP/Username & Password Harus diisi"));
        isi(main, ANDI, "salah");
        assertTrue(layar(main).contains("Login Gagal"));
        assertTrue(main.findViewById(R.id.button).isShown() && main.findViewById(R.id.password).isShown());

        isi(main, ANDI, "andi123");
        keKalender(main);
        // After the right password, eleven prefs values joined by spaces in this order must match
        // the account's profile, with the user and pass that a later opening signs in with.
        assertEquals("103 340033333 Andi Pratama 081260003333 4 3 199207212015031001 12 00 340033333 andi123",
                String.join(" ", pref.getString("uid", ""), pref.getString("nip", ""), pref.getString("nama", ""),
                        pref.getString("telp", ""), pref.getString("id_status_user", ""), pref.getString("id_bid_bag", ""),
                        pref.getString("nip_baru", ""), pref.getString("idprop", ""), pref.getString("idkab", ""),
                        pref.getString("user", ""), pref.getString("pass", "")));
        assertFalse(pref.getString("ttduser", "").isEmpty());
        // The sign-in schedules exactly 12 alarms.
        assertEquals(12, shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "LoadAbsenServer".equals(i.getStringExtra("task"))));
        // Shortcut ids are sorted before comparing, so their order of creation does not matter.
        assertEquals("[cuti, profil]", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .map(ShortcutInfo::getId).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void masukSendiriDariSimpanan() {
        // Stored user and pass sign in as soon as MainActivity opens; a wrong stored pass ends in
        // 'Login Gagal'.
        pref.edit().putString("user", ANDI).putString("pass", "salah").commit();
        assertTrue(layar(buka()).contains("Login Gagal"));
        pref.edit().putString("user", SITI).putString("pass", "siti123").commit();
        keKalender(buka());
        assertEquals("Siti Rahmawati", pref.getString("nama", ""));
        // clear() first drops the previous pass; with sso set to 1 the stored user alone is enough
        // to sign in.
        pref.edit().clear().putString("user", BUDI).putString("sso", "1").commit();
        keKalender(buka());
        assertEquals("Budi Santoso", pref.getString("nama", ""));
    }

    @Test
    public void masukSso() {
        MainActivity main = buka();
        // The SSO button starts LoginSSO for a result; that request's intent builds the LoginSSO
        // used here.
        klik(main.findViewById(R.id.sso));
        IntentForResult minta = shadowOf(main).getNextStartedActivityForResult();
        LoginSSO sso = Robolectric.buildActivity(LoginSSO.class, minta.intent).setup().get();
        WebView web = sso.findViewById(R.id.websso);
        // awal is the first page the web view loaded; cek is the prefix the test loads with
        // different query strings.
        String awal = shadowOf(web).getLastLoadedUrl(), cek = "https://webapps.bps.go.id/sumut/absensisumut/ceksesi.php?";
        web.loadUrl(cek + "x");
        // After a session-check URL with no fields, menu item 1 must take the view back to awal.
        shadowOf(sso).clickMenuItem(1);
        assertEquals(awal, shadowOf(web).getLastLoadedUrl());
        String kosong = cek + "niplama=&username=&nipbaru=&email=&nama=";
        // A session check with empty fields, reported through onPageFinished, also sends the view
        // back to awal and keeps LoginSSO open.
        web.loadUrl(kosong);
        shadowOf(web).getWebViewClient().onPageFinished(web, kosong);
        assertEquals(awal, shadowOf(web).getLastLoadedUrl());
        assertFalse(sso.isFinishing());

        String url = cek + "niplama=" + ANDI + "&username=andi.pratama&nipbaru=199207212015031001"
                + "&email=andi%40bps.go.id&nama=Andi%20Pratama&kodeorganisasi=1200";
        // With all fields filled LoginSSO finishes with RESULT_OK, and its result intent is handed
        // to MainActivity as the answer to the original request.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(sso.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());
        shadowOf(main).receiveResult(minta.intent, Activity.RESULT_OK, shadowOf(sso).getResultIntent());
        selesai();
        keKalender(main);
        // An SSO sign-in stores sso as 1 next to the name.
        assertEquals("1 Andi Pratama", pref.getString("sso", "") + " " + pref.getString("nama", ""));
    }

    @Test
    public void smartLock() {
        MainActivity main = buka();
        Credential simpanan = new Credential.Builder(ANDI).setPassword("andi123").build();
        // A Credential under Credential.EXTRA_KEY, returned for RC_READ, signs in with its id and
        // password like typed ones.
        shadowOf(main).callOnActivityResult(MainActivity.RC_READ, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, simpanan));
        selesai();
        keKalender(main);
        assertEquals("Andi Pratama", pref.getString("nama", ""));
    }

    @Test
    public void izinAwal() {
        String[] tulis = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity main = buka();
        // Opening first asks for WRITE_EXTERNAL_STORAGE; the answer is fed back with request code
        // 1.
        assertEquals(tulis[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, tulis, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets the denial's message reach the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(layar(main).contains("Mohon berikan izin Aplikasi ini."));

        main = buka();
        shadowOf(app).grantPermissions(tulis);
        main.onRequestPermissionsResult(1, tulis, new int[]{PackageManager.PERMISSION_GRANTED});
        // Other for-result intents are skipped until the overlay-permission settings screen, which
        // must point at this package.
        IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
        while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(overlay.intent.getAction()))
            overlay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("package:melbelia.absensibpssumut", overlay.intent.getDataString());
        assertFalse(layar(main).contains("Mohon berikan izin"));
        // Cancelling the overlay screen brings the permission message back.
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(layar(main).contains("Mohon berikan izin Aplikasi ini."));
    }
}
