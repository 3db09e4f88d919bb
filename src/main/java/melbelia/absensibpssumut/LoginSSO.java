/*
 * Runs single sign-on in a WebView and checks every page that finishes loading. When the
 * session-check page is reached, its query string is parsed into the user's identity fields. A
 * non-empty niplama ends the activity with RESULT_OK and those fields as extras; an empty one
 * sends the WebView back to the start page. A progress overlay is shown from page start to page
 * finish, and a reload item restarts the flow after errors.
 */
package melbelia.absensibpssumut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class LoginSSO extends AppCompatActivity {
    WebView webView;
    LinearLayout linearLayoutProgress;
    /**
     * Start page of the flow. It is loaded on create, on reload and whenever the session check
     * returns no niplama.
     */
    String url= "https://webapps.bps.go.id/sumut/absensisumut/?url_aplikasi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_s_s_o);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.exit);
        webView = findViewById(R.id.websso);
        linearLayoutProgress = findViewById(R.id.progresslayout);
        // Without a client, links would open outside the app and these load callbacks would never
        // run.
        webView.setWebViewClient(new WebClient());

        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
    /**
     * Splits on '&', then takes the name before the first '=' and everything after it as the
     * value. For "niplama=123&nama=A%20B" this gives {niplama=123, nama=A%20B}, with values left
     * URL-encoded. "k=a=b" gives value "a=b". A pair without '=' makes index 1 out of range and
     * throws, and a repeated name keeps its last value.
     */
    public static Map<String, String> getQueryMap(String query){
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params){
            String name = param.split("=")[0];
            String value = param.split("=", 2)[1];
            map.put(name, value);
        }
        return map;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem reload= menu.add(Menu.NONE,1, Menu.NONE,"Reload");
        reload.setIcon(R.drawable.reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()==1){
            webView.loadUrl(url);
        }

        if(item.getItemId()== android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class WebClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            linearLayoutProgress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
        public void onPageFinished(WebView view, String url) {
            linearLayoutProgress.setVisibility(View.GONE);
            // The part before '?' identifies the page. The full URL is split again below to read
            // the query.
            String urlbase = url.split("\\?")[0];
            if (urlbase.equals("https://webapps.bps.go.id/sumut/absensisumut/ceksesi.php")){
                Map<String, String> map = getQueryMap(url.split("\\?")[1]);

                String niplama, username,nipbaru;
                String email="",nama="",kodeorganisasi,idprop,idkab;
                niplama = map.get("niplama");
                username = map.get("username");
                nipbaru = map.get("nipbaru");
                try {
                  // Only email and nama are URL-decoded. A missing key makes decode throw, which
                  // is caught here, so the value stays the empty string. The other fields pass
                  // through undecoded and may be null.
                  email = URLDecoder.decode(map.get("email"), "UTF-8");
                }catch (Exception e){

                }
                try {
                  nama=URLDecoder.decode(map.get("nama"), "UTF-8");
                }catch (Exception e){

                }
                kodeorganisasi = map.get("kodeorganisasi");
                // A missing or empty niplama is treated as no login, so the start page is reloaded
                // instead of returning a result.
                if (niplama==null || niplama.isEmpty()){
                    webView.loadUrl(LoginSSO.this.url);
                }else {
                    // The first two characters of kodeorganisasi become idprop and the next two
                    // idkab, e.g. "1234..." gives "12" and "34". The value needs at least four
                    // characters.
                    idprop=kodeorganisasi.substring(0,2);
                    idkab=kodeorganisasi.substring(2,4);
                    Intent login = new Intent();
                    login.putExtra("niplama", niplama);
                    login.putExtra("username", username);
                    login.putExtra("nipbaru",nipbaru);
                    login.putExtra("email", email);
                    login.putExtra("nama",nama);
                    login.putExtra("idprop",idprop);
                    login.putExtra("idkab",idkab);
                    setResult(Activity.RESULT_OK, login);
                    finish();
                }
            }
            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This fires for a failed load of any resource of the page, so one failed subresource
            // also shows this toast.
            Toast.makeText(getApplicationContext(), "Koneksi Error, Tekan Tombol Reload", Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, request, error);
        }
    }
}
