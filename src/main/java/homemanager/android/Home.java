/*
 * Hosts a full-screen WebView that shows a web control page fetched from a local or remote server
 * address, or from a fixed advanced IP and port. On each redirecting resume, startWebView resolves
 * the addresses from preferences or the lookup service and probes each with test.do;
 * loadWebViewAddress opens the first one that answers, passing the login and the encoded password
 * as query parameters. The static fields are shared by the UI thread and the background probe
 * threads, and redirected lets only the first successful probe load. The login layout temporarily
 * replaces the WebView as content view. After a load, the Firebase token is handed to the page.
 */
package homemanager.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import homemanager.android.controles.Preferences;
import net.iharder.Base64;

import java.net.HttpURLConnection;

public class Home extends Activity
{
    private WebView webView;
    private Preferences preferencesControl;
	/**
	 * Pending page callback from onShowFileChooser; onActivityResult answers it and then clears
	 * it, so each request is answered at most once.
	 */
	public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code that onActivityResult matches to tell file-chooser results apart from other
     * results.
     */
    public final static int REQUEST_SELECT_FILE = 100;

    private static String userName = "";
    /**
     * Empty, or "&b=" plus the Base64 password after startWebView runs; it is appended as-is to
     * the loaded URL.
     */
    private static String encriptPass = "";
    private static String localURL = "";
    private static String remoteURL = "";
    private static boolean enableLogin = true;
    /**
     * Reset by each startWebView and set by the first loadWebViewAddress; the background threads
     * read it to stop probing or skip the error alert.
     */
    private static boolean redirected = false;
    /**
     * While true, every onResume reruns the whole address lookup. The page clears it through
     * noRedirectForeground, so later resumes keep the current page. Because it is static, the
     * value outlives this activity instance within the process.
     */
    public static boolean resumeRedirByApp = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The launcher theme must be set before super.onCreate so it applies to the window while
        // nothing is shown yet.
        setTheme(R.style.AppTheme_Launcher);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The advanced-mode check and getURLs connect directly on the main thread, which the
        // default thread policy would reject.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (webView == null)
        {
            webView = new WebView(this);

            webView.setWebViewClient(new CustomWebView());
            // Exposes WebViewScriptInterface to page scripts as AndroidScript; the Handler is
            // created here on the UI thread, so its posted calls run there.
            webView.addJavascriptInterface(new WebViewScriptInterface(Home.this, new Handler()), "AndroidScript");

            webView.setWebChromeClient(new WebChromeClient()
            {
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
                {
                    // A chooser request that is still open gets null first, so the page's earlier
                    // callback is not left waiting forever.
                    if (uploadMessage != null)
                    {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    uploadMessage = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    try
                    {
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    }
                    catch (Exception e)
                    {
                        // If no activity can handle the intent, returning false tells the WebView
                        // that no chooser was shown, and the callback is dropped.
                        uploadMessage = null;
                        return false;
                    }
                    return true;
                }
            });


            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSavePassword(false);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            // 20 * 1024 * 1024 = 20,971,520 bytes of application cache.
            webView.getSettings().setAppCacheMaxSize(20*1024*1024);
            webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Consumes every long click, so the WebView's default long-press behaviour never
            // starts.
            webView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    return true;
                }
            });

            setContentView(webView);
            // Kept invisible until loadWebViewAddress fades it in.
            webView.setVisibility(View.INVISIBLE);
            // Makes the first onResume run startWebView.
            resumeRedirByApp = true;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // showLoginScreen detaches the WebView, so it is reattached here before any redirect.
        if (webView.getParent() == null)
        {
            setContentView(webView);
            webView.setVisibility(View.INVISIBLE);
        }

        // True on the first resume and until the page calls noRedirectForeground.
        if (resumeRedirByApp)
        {
            webView.setVisibility(View.INVISIBLE);
            startWebView();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removes the WebView's stored databases along with the view.
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");

        webView.clearHistory();
        webView.clearView();
        webView.removeAllViews();
        webView.destroy();
        // Nulled so the background threads' null checks stop them from posting to a destroyed
        // view.
        webView = null;
    }

    /**
     * Detaches the WebView before setContentView, because a view can have only one parent. It also
     * re-arms the sign-in debounce and pre-fills the fields from preferences.
     */
    public void showLoginScreen()
    {
        enableLogin = true;
        if (webView.getParent() != null)
        {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        setContentView(R.layout.activity_login);

        ((EditText) findViewById(R.id.login)).setText(getPreferences().getUserLogin());
        ((EditText) findViewById(R.id.senha)).setText(getPreferences().getUserPass());
        ((EditText) findViewById(R.id.ip)).setText(getPreferences().getAdvancedIp());
        ((EditText) findViewById(R.id.porta)).setText(getPreferences().getAdvancedPort());

        if (getPreferences().useAdvanced())
            findViewById(R.id.avancadoLayout).setVisibility(View.VISIBLE);

        findViewById(R.id.sign_in_button).setBackgroundResource(R.color.colorBackgroundLogin);
    }

    public void fazerLogin(View view)
    {
        // Debounce: false from the first tap until loadWebViewAddress shows the page or
        // showLoginScreen runs again, so repeated taps are ignored.
        if (!enableLogin)
            return;

        enableLogin = false;
        findViewById(R.id.sign_in_button).setBackgroundResource(R.color.colorBackgroundLoginSel);
        // The 300 ms fade matches the 300 ms delay before the WebView is swapped back in.
        findViewById(R.id.layout_login).animate().alpha(0).setDuration(300).setListener(null);

        SharedPreferences sPref = getPreferences().getPrefs();
        SharedPreferences.Editor prefe = sPref.edit();

        // The trimmed password is Base64-encoded unless empty, e.g. "abc" becomes "YWJj". It is
        // stored under actualPassCript, while actualPass keeps the trimmed plain text for
        // refilling the form.
        String p = ((EditText) findViewById(R.id.senha)).getText().toString().trim();
        if (!p.equals(""))
            p = new String(Base64.encodeBytesToBytes(p.getBytes()));

        prefe.putString("actualPassCript", p);

        prefe.putString("userLogin", ((EditText) findViewById(R.id.login)).getText().toString().trim());
        prefe.putString("actualPass", ((EditText) findViewById(R.id.senha)).getText().toString().trim());
        prefe.putString("advancedIP", ((EditText) findViewById(R.id.ip)).getText().toString().trim());
        prefe.putString("advancedPort", ((EditText) findViewById(R.id.porta)).getText().toString().trim());
        // commit writes synchronously, so the delayed startWebView reads the new values.
        prefe.commit();

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setContentView(webView);
                webView.setVisibility(View.INVISIBLE);
                startWebView();
            }
        }, 300);
    }

    public void mostrarAvancado(View view)
    {
        findViewById(R.id.avancadoLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Resolves which server address to open and starts probing it, or shows the login screen or an
     * error.
     */
    private void startWebView()
    {
        SharedPreferences sPref = getPreferences().getPrefs();

        userName = getPreferences().getUserLogin();
        encriptPass = sPref.getString("actualPassCript", "");

        // e.g. a stored "YWJj" becomes "&b=YWJj", giving "...?login=user&b=YWJj" in the loaded
        // URL.
        if (!encriptPass.equals(""))
            encriptPass = "&b=" + encriptPass;

        // The cached addresses are keyed by user name, so switching user finds that user's own
        // pair.
        localURL = sPref.getString("local" + userName, "");
        remoteURL = sPref.getString("remote" + userName, "");
        redirected = false;

        // With no user and no advanced address, the login screen appears after 1 s, with the
        // launcher theme still showing.
        if (userName.equals("") && !getPreferences().useAdvanced())
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showLoginScreen();
                }
            }, 1000);
            return;
        }

        if (getPreferences().useAdvanced())
        {
            String address = getPreferences().getFixedIPPortUrl();
            ConnectionController connectionController = new ConnectionController();

            // Synchronous probe with an 8000 timeout on the UI thread; the address is concatenated
            // directly, so it must already end where "test.do" can follow.
            connectionController.connect(address + "test.do", 8000, false);

            if (connectionController.getCode() == HttpURLConnection.HTTP_OK)
            {
                loadWebViewAddress(address);
                return;
            }
            else
            {
                showErrorAlert(getString(R.string.CentralNaoAcessivelAvancada));
                return;
            }
        }

        // The lookup runs only if either address is missing. On failure it shows an alert and
        // leaves them empty, which skips the probes below.
        if (localURL.equals("") || remoteURL.equals(""))
            getURLs();

        if (!localURL.equals("") && !remoteURL.equals(""))
        {
            // Local is probed at once and remote 70 ms later. testSystemAccess waits the delay
            // both before connecting and after success, so remote starts 140 ms behind and local
            // usually wins a near tie.
            testSystemAccess(localURL, 0);
            testSystemAccess(remoteURL, 70);
            // Refreshes the cached addresses in the background in case they are stale, and reports
            // failure if nothing loads.
            checkIPChanges();
        }
    }

    /**
     * Called on the UI thread, directly or through webView.post; the check-and-set of redirected
     * lets only the first caller load.
     */
    private void loadWebViewAddress(final String address)
    {
        if (redirected)
            return;

        redirected = true;
        // e.g. user "a b" gives address + "?login=a%20b&b=YWJj".
        webView.loadUrl(address + "?login=" + Uri.encode(userName) + encriptPass);
        // Made visible at alpha 0; 650 ms later it fades to full over 500 ms, hiding the start of
        // the page load.
        webView.setAlpha(0);
        webView.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Sign-in taps are re-enabled only once the page is being shown.
                enableLogin = true;
                webView.animate().alpha(1).setDuration(500).setListener(null);
            }
        }, 650);

        // Runs 4000 ms after the load, leaving the page time to define its functions.
        new Handler().postDelayed(new Runnable()
        {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void run()
            {
                // A page that defines foregroundRedirection asks, through AndroidScript, that
                // later resumes keep it instead of redirecting again.
                callJavascript("if (typeof foregroundRedirection === 'function') { AndroidScript.noRedirectForeground(); }");

                // Notification channels exist only on Android O and later; HomeMessagingService
                // posts to this same CHANNEL_ID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel chan = new NotificationChannel(HomeMessagingService.CHANNEL_ID, "Home Manager", NotificationManager.IMPORTANCE_HIGH);
                    chan.setDescription("Notificação do sistema de automação Home Manager");
                    chan.enableVibration(true);

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (manager != null)
                        manager.createNotificationChannel(chan);
                }

                // Asynchronous. On success the page's storeMobileToken receives the platform,
                // ANDROID_ID, token, package id string and device name; it is skipped if the token
                // or device id is empty.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task)
                    {
                        if (!task.isSuccessful())
                            return;

                        final String token = task.getResult().getToken();
                        final String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                        String deviceName = getDeviceName();
                        if (!token.equals("") && device != null && !device.equals(""))
                        {
                            if (deviceName == null || deviceName.equals(""))
                                deviceName = "Indefinido";

                            callJavascript("if (typeof storeMobileToken === 'function') { storeMobileToken('ANDROID', '" + device + "', '" + token + "', '" + getString(R.string.packageId) + "', '" + deviceName + "'); }");
                        }
                    }
                });
            }
        }, 4000);
    }

    /**
     * Synchronous lookup by login. A 200 with noUser true shows user-not-found; any other 200
     * stores the pair in the statics and preferences. Any other code or an exception ends in the
     * server-unreachable alert.
     */
    private void getURLs()
    {
        ConnectionController connectionController = new ConnectionController();
        connectionController.connect("http://www.redirect-hub.example/Redirect/getURLs.do?login=" + Uri.encode(userName), 8000, true);

        try
        {
            if (connectionController.getCode() == HttpURLConnection.HTTP_OK)
            {
                // getNoUser may be null, so it is checked before unboxing.
                if (connectionController.getNoUser() != null && connectionController.getNoUser())
                {
                    showErrorAlert(getString(R.string.UsuarioNaoEncontrado));
                    return;
                }

                localURL = connectionController.getLocalURL();
                remoteURL = connectionController.getRemoteURL();

                SharedPreferences sPref = getPreferences().getPrefs();
                SharedPreferences.Editor ed = sPref.edit();
                // Also saves the login, so getUserLogin matches the user whose addresses were just
                // cached.
                ed.putString("userLogin", userName);
                ed.putString("local" + userName, localURL);
                ed.putString("remote" + userName, remoteURL);
                ed.commit();

                return;
            }
        }
        catch (Exception e)
        {}

        showErrorAlert(getString(R.string.ServidorNaoAcessivel));
    }

    /**
     * Probes one address on a new thread and posts loadWebViewAddress to the UI thread on HTTP
     * 200. A failure does nothing; the error alert is left to checkIPChanges.
     */
    private void testSystemAccess(final String url, final int delay)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    sleep(delay);
                }
                catch (Exception e)
                {}

                ConnectionController connectionController = new ConnectionController();

                connectionController.connect(url + "test.do", 8000, false);

                if (connectionController.getCode() == HttpURLConnection.HTTP_OK)
                {
                    try
                    {
                        sleep(delay);
                    }
                    catch (Exception e)
                    {}

                    // webView is null after onDestroy.
                    if (webView == null)
                        return;

                    webView.post(new Runnable()
                    {
                        public void run()
                        {
                            loadWebViewAddress(url);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * On a new thread: after 3 s with nothing loaded, it repeats the lookup, probes both addresses
     * again, and shows the unreachable alert if nothing has loaded 8 s after those probes start.
     */
    private void checkIPChanges()
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    sleep(3000);

                    // An earlier probe already opened the page, so there is no need to look up or
                    // probe again.
                    if (redirected)
                        return;

                    ConnectionController connectionController = new ConnectionController();
                    connectionController.connect("http://www.redirect-hub.example/Redirect/getURLs.do?login=" + Uri.encode(userName), 8000, true);

                    if (connectionController.getCode() == HttpURLConnection.HTTP_OK)
                    {
                        // Same null-safe unboxing as in getURLs; the alert is posted because this
                        // thread cannot show dialogs.
                        if (connectionController.getNoUser() != null && connectionController.getNoUser())
                        {
                            if (webView == null)
                                return;

                            webView.post(new Runnable()
                            {
                                public void run()
                                {
                                    showErrorAlert(getString(R.string.UsuarioNaoEncontrado));
                                }
                            });
                            return;
                        }

                        // New addresses overwrite the ones probed at start; only the per-user
                        // address keys are rewritten here.
                        localURL = connectionController.getLocalURL();
                        remoteURL = connectionController.getRemoteURL();

                        SharedPreferences sPref = getPreferences().getPrefs();
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putString("local" + userName, localURL);
                        ed.putString("remote" + userName, remoteURL);
                        ed.commit();
                    }
                }
                catch (Exception e)
                {}

                if (redirected)
                    return;

                testSystemAccess(localURL, 0);
                testSystemAccess(remoteURL, 70);

                try
                {
                    sleep(8000);
                }
                catch (Exception e)
                {}

                // The 8000 ms wait equals the connect timeout, giving the second probes time to
                // finish.
                if (redirected || webView == null)
                    return;

                webView.post(new Runnable()
                {
                    public void run()
                    {
                        showErrorAlert(getString(R.string.CentralNaoAcessivel));
                    }
                });
            }
        }.start();
    }

    /**
     * Created lazily on first use and then reused.
     */
    private Preferences getPreferences()
    {
        if (preferencesControl == null) preferencesControl = new Preferences(this);
        return preferencesControl;
    }

    /**
     * Error dialog whose only button returns to the login screen.
     */
    private void showErrorAlert(String errorMsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle("Erro");
        alertDialog.setMessage(errorMsg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alterar_usuario),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showLoginScreen();
                    }
                });
        alertDialog.show();
    }

    private static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Avoids repeating the maker: manufacturer "Maker" with model "Maker Z" gives "Maker Z",
        // and with model "Z" gives "Maker Z".
        if (model.startsWith(manufacturer))
            return model;

        return manufacturer + " " + model;
    }

    /**
     * super is not called, so back never finishes the activity; the page's onAndroidBack decides
     * what happens.
     */
    @Override
    public void onBackPressed()
    {
        callJavascript("if (typeof onAndroidBack === 'function') { onAndroidBack(); }");
    }

    /**
     * Zero or less switches to automatic brightness. Otherwise it sets manual mode, the system
     * level and this window's brightness, e.g. 128 gives 128 / 255F ≈ 0.502. Exceptions, such as
     * when the app may not write system settings, are logged.
     */
    public void changeBrightness(int value)
    {
        try
        {
            if (value <= 0)
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            else
            {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);

                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = value / 255F;
                getWindow().setAttributes(layout);
            }
        }
        catch (Exception e)
        {
            Log.e("Error", "Erro ao setar brightness");
        }
    }

    /**
     * evaluateJavascript needs KitKat; older versions run the script as a javascript: URL.
     */
    public void callJavascript(String script)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(script, null);
        else
            webView.loadUrl("javascript:" + script);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results are forwarded only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (requestCode == REQUEST_SELECT_FILE)
            {
                if (uploadMessage == null)
                    return;
                // parseResult yields null when the chooser is cancelled, which still completes the
                // page's request.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        }
    }
}
