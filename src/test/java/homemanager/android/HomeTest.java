/*
 * Drives the Home activity under Robolectric against a local HubServer, whose getURLs.do answers
 * registered logins and whose test.do answers 200. Before each test startHub starts that server
 * and points the JVM's HTTP proxy settings at it; after each, stopHub joins Home's threads and
 * then stops it. start seeds shared preferences and builds a fresh activity, and waitFor polls
 * while idling the main looper so work that Home's threads post there gets run. Most checks read
 * the WebView's last loaded URL, its last evaluated script or the latest alert dialog.
 */
package homemanager.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import homeweb.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.ShadowFileChooserParams.class)
public class HomeTest
{
    // plays the WebView engine's part in the file chooser: a picked file's Uri, else null
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams
    {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data)
        {
            // A cancelled or data-less result gives null, which the cancel case in
            // fileChooserResultReachesPage expects the page callback to receive.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    private HubServer hub;
    /**
     * Base HomeWeb URL on the hub's port; test.do answers there, so it serves as a central that
     * responds.
     */
    private String central;
    /**
     * Replaced by every start call, so pause, resume and destroy act on the latest activity only.
     */
    private ActivityController<Home> controller;

    @Before
    public void startHub() throws IOException
    {
        hub = new HubServer();
        central = hub.getCentralURL();
        // These properties are JVM-wide; hubAnswersAreSavedOrAlerted moves the port, and this
        // method sets it again for the next test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hub.getPort()));
    }

    @After
    public void stopHub() throws InterruptedException
    {
        // Joining first lets any request still in flight finish before the server goes away.
        endHomeThreads();
        hub.stop();
    }

    // Home's threads share its static fields: each test lets them end
    private static void endHomeThreads() throws InterruptedException
    {
        // Home's threads are picked out by class names beginning with Home$; join has no timeout,
        // so a thread that never ends hangs the test.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(Home.class.getName() + "$"))
                thread.join();
    }

    /**
     * Binds a port, then releases it, so connecting there is expected to be refused; used to build
     * unreachable central and proxy addresses.
     */
    private static int closedPort() throws IOException
    {
        HubServer closed = new HubServer();
        int port = closed.getPort();
        closed.stop();
        return port;
    }

    /**
     * Arguments are key, value pairs; an odd count throws at the last key. Nothing is cleared, so
     * a second start in the same test keeps the values from the first.
     */
    private Home start(String... prefs)
    {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < prefs.length; i += 2)
            editor.putString(prefs[i], prefs[i + 1]);
        editor.commit();
        // Forgets earlier dialogs so alert() reports only those raised after this start.
        ShadowAlertDialog.reset();
        // setup() runs create through resume and visible, so Home's startup work has begun when
        // this returns.
        controller = Robolectric.buildActivity(Home.class).setup();
        return controller.get();
    }

    private Home startLoaded() throws InterruptedException
    {
        // maria is not registered on the hub; both stored addresses point at central, which
        // answers.
        Home home = start("userLogin", "maria", "localmaria", central, "remotemaria", central);
        loaded(home, 3000);
        return home;
    }

    private static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HomeManagerPreferences", Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException
    {
        // Polls every 20 ms and idles the looper each pass; fails with "timed out" once millis
        // have gone by without done becoming true.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static String loaded(Home home, long millis) throws InterruptedException
    {
        // Returns as soon as any URL has loaded; a later load is not awaited.
        waitFor(() -> lastLoaded(home) != null, millis);
        return lastLoaded(home);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis)
    {
        // Advances the paused looper's clock so delayed posts such as the one-second login screen
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WebView webView(Home home)
    {
        // Reads Home's private field named webView by reflection; renaming that field breaks every
        // test that uses this.
        return ReflectionHelpers.getField(home, "webView");
    }

    private static String lastLoaded(Home home)
    {
        return shadowOf(webView(home)).getLastLoadedUrl();
    }

    private static String alert()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has appeared since the last reset in start.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static EditText field(Home home, int id)
    {
        return home.findViewById(id);
    }

    @Test
    public void startShowsLoginScreenAfterOneSecondFilledFromPreferences()
    {
        // userLogin is left unset, so the login field must come up empty while password and port
        // come from preferences.
        Home home = start("actualPass", "segredo", "advancedPort", "8080");
        // At 900 ms the login views are not inflated yet; the next 100 ms reaches the one-second
        // mark.
        idleFor(900);
        assertNull(home.findViewById(R.id.login));

        idleFor(100);
        assertEquals("", field(home, R.id.login).getText().toString());
        assertEquals("segredo", field(home, R.id.senha).getText().toString());
        assertEquals("8080", field(home, R.id.porta).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.avancadoLayout).getVisibility());
    }

    @Test
    public void loginSavesCredentialsIgnoresSecondTapAndConnects() throws InterruptedException
    {
        hub.register("maria", central, central);
        Home home = start();
        idleFor(1000);
        // The surrounding spaces check that the saved login is trimmed.
        field(home, R.id.login).setText(" maria ");
        field(home, R.id.senha).setText("segredo");
        home.findViewById(R.id.sign_in_button).performClick();
        // The second tap with a changed login must be ignored: preferences still hold maria
        // afterwards.
        field(home, R.id.login).setText("joao");
        home.findViewById(R.id.sign_in_button).performClick();

        assertEquals("maria", prefs().getString("userLogin", null));
        assertEquals("segredo", prefs().getString("actualPass", null));
        // The encoded password is stored beside the plain one and sent as parameter b in the
        // loaded URL.
        assertEquals("c2VncmVkbw==", prefs().getString("actualPassCript", null));

        idleFor(300);
        assertEquals(central + "?login=maria&b=c2VncmVkbw==", loaded(home, 3000));
    }

    @Test
    public void advancedButtonShowsIpAndPort()
    {
        Home home = start();
        idleFor(1000);
        ViewGroup layout = home.findViewById(R.id.layout_login);
        // The advanced toggle is taken to be the login layout's last child, so reordering that
        // layout breaks this test.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.avancadoLayout).getVisibility());
    }

    @Test
    public void hubAnswersAreSavedOrAlerted() throws IOException
    {
        Home home = start("userLogin", "joao");
        // joao is not registered, so the hub answers noUser and the alert is expected straight
        // after start.
        assertEquals(home.getString(R.string.UsuarioNaoEncontrado), alert());

        // With the proxy on a closed port the hub can't be reached, giving the server-unreachable
        // alert.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        home = start("userLogin", "ana");
        assertEquals(home.getString(R.string.ServidorNaoAcessivel), alert());

        // Proxy restored so maria's lookup reaches the hub; her URLs are then saved under local
        // and remote keys suffixed with the login.
        System.setProperty("http.proxyPort", String.valueOf(hub.getPort()));
        hub.register("maria", central, "http://remote.example/HomeWeb/");
        start("userLogin", "maria");
        assertNull(alert());
        assertEquals(central, prefs().getString("localmaria", null));
        assertEquals("http://remote.example/HomeWeb/", prefs().getString("remotemaria", null));
    }

    @Test
    public void brokenHubAnswerCountsAsFailure()
    {
        ConnectionController connection = new ConnectionController();
        // test.do answers "ok", which isn't JSON, so parsing throws and the code reads 0 despite
        // the 200.
        connection.connect(central + "test.do", 8000, true);
        assertEquals(0, connection.getCode());
    }

    @Test
    public void firstCentralThatAnswersIsLoadedOnce() throws IOException, InterruptedException
    {
        HubServer remote = new HubServer();
        // Local and remote are both live; the local one must be loaded, and the extra 500 ms
        // checks that no later load replaces it.
        Home home = start("userLogin", "maria", "actualPassCript", "c2VncmVkbw==", "localmaria", central, "remotemaria", remote.getCentralURL());
        loaded(home, 3000);
        Thread.sleep(500);
        idle();
        assertEquals(central + "?login=maria&b=c2VncmVkbw==", lastLoaded(home));

        String closed = "http://127.0.0.1:" + closedPort() + "/HomeWeb/";
        // Keeps userLogin and remotemaria from the first start but moves local to a closed port
        // and empties the encoded password, so remote loads without the b parameter.
        Home second = start("actualPassCript", "", "localmaria", closed);
        assertEquals(remote.getCentralURL() + "?login=maria", loaded(second, 3000));
        remote.stop();
    }

    @Test
    public void changedAddressIsAskedAgainThenAlerted() throws IOException, InterruptedException
    {
        String closed = "http://127.0.0.1:" + closedPort() + "/HomeWeb/";
        // The hub hands back the same closed address, so asking it again can't help and the
        // central-unreachable alert must follow; 14 s covers the connect attempts.
        hub.register("maria", closed, closed);
        Home home = start("userLogin", "maria", "localmaria", closed, "remotemaria", closed);
        waitFor(() -> alert() != null, 14000);
        assertEquals(home.getString(R.string.CentralNaoAcessivel), alert());
        assertNull(lastLoaded(home));

        // Lets the first activity's threads finish before the hub's entry changes.
        endHomeThreads();
        hub.register("maria", central, central);
        // Nothing is seeded, so the stored closed addresses fail, the new hub entry is fetched,
        // loaded and saved to localmaria.
        Home second = start();
        assertEquals(central + "?login=maria", loaded(second, 5000));
        assertEquals(central, prefs().getString("localmaria", null));
    }

    @Test
    public void fixedAddressIsLoadedElseAlertLeadsToLoginScreen() throws IOException
    {
        // A fixed IP and port make Home load that address directly, here equal to central, without
        // any alert.
        Home home = start("userLogin", "maria", "advancedIP", "127.0.0.1", "advancedPort", String.valueOf(hub.getPort()));
        assertEquals(central + "?login=maria", lastLoaded(home));
        assertNull(alert());

        // advancedIP stays from the first start; only the port now points at a closed one.
        home = start("advancedPort", String.valueOf(closedPort()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erro", shadowOf(dialog).getTitle().toString());
        assertEquals(home.getString(R.string.CentralNaoAcessivelAvancada), alert());
        assertNull(lastLoaded(home));

        // The positive button is expected to open the login screen with the advanced section shown
        // and the IP kept.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.avancadoLayout).getVisibility());
        assertEquals("127.0.0.1", field(home, R.id.ip).getText().toString());
    }

    @Test
    public void loadedPageGetsPushTokenAndChannel() throws InterruptedException
    {
        // ANDROID_ID, manufacturer and model are set before start, since the storeMobileToken call
        // is expected to carry them.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        Home home = startLoaded();
        idleFor(4000);

        assertNotNull(home.getSystemService(NotificationManager.class).getNotificationChannel(HomeMessagingService.CHANNEL_ID));
        // getInstance returns one shared instance that creates its token once, so this equals the
        // token Home passed to the page.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(shadowOf(webView(home)).getLastEvaluatedJavascript()
                .contains("storeMobileToken('ANDROID', 'a1b2', '" + token + "', 'homemanager.android', 'Acme Phone 1')"));
    }

    @Test
    public void pageBridgeChangesUserAndBrightness() throws Settings.SettingNotFoundException
    {
        Home home = start();
        // The page reaches Home through the JavaScript interface registered as AndroidScript.
        WebViewScriptInterface script = (WebViewScriptInterface) shadowOf(webView(home)).getJavascriptInterface("AndroidScript");
        script.openChangeUser();
        idle();
        assertNotNull(home.findViewById(R.id.login));

        // 128 is expected to switch to manual mode, store 128 and set the window to 128/255, about
        // 0.502.
        script.setBrightness(128);
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(128, Settings.System.getInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(128 / 255F, home.getWindow().getAttributes().screenBrightness, 0.0001);

        // 0 is expected to hand brightness back to automatic mode.
        script.setBrightness(0);
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void resumeReloadsUnlessPageSaidNo() throws InterruptedException
    {
        Home home = startLoaded();
        webView(home).loadUrl("about:blank");
        // Resuming after the page moved away is expected to load central again.
        controller.pause().resume();
        waitFor(() -> lastLoaded(home).startsWith(central), 3000);

        ((WebViewScriptInterface) shadowOf(webView(home)).getJavascriptInterface("AndroidScript")).noRedirectForeground();
        webView(home).loadUrl("about:blank");
        controller.pause().resume();
        // Half a second lets any reload thread run; the page must stay on about:blank after
        // noRedirectForeground.
        Thread.sleep(500);
        idle();
        assertEquals("about:blank", lastLoaded(home));
    }

    @Test
    public void backKeyIsHandedToPage()
    {
        Home home = start();
        // Both the down and up events are sent; the page is expected to receive onAndroidBack().
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(webView(home)).getLastEvaluatedJavascript().contains("onAndroidBack();"));
    }

    @Test
    public void fileChooserResultReachesPage()
    {
        Home home = start();
        WebView webView = webView(home);
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        // Minimal params whose createIntent supplies the picker intent Home is expected to start
        // for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams()
        {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://files/1");
        // An OK result with data goes through parseResult above, so the callback gets a
        // one-element array with this Uri.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, received.get(0)[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        // A cancelled result with no intent must reach the callback as null rather than leave it
        // waiting.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void pushMessageShowsNotificationThatOpensHome()
    {
        HomeMessagingService service = Robolectric.setupService(HomeMessagingService.class);
        // The message data carries title and message, which the notification is expected to show.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Alarme", "message", "Porta aberta")));

        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(HomeMessagingService.CHANNEL_ID, notification.getChannelId());
        assertEquals("Alarme", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Porta aberta", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Auto-cancel removes the notification once it is tapped, and the content intent must
        // target Home.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Home.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(service.getDrawable(notification.getSmallIcon().getResId()) instanceof BitmapDrawable);
    }

    @Test
    public void linkLoadsInSameWebView()
    {
        WebView webView = webView(start());
        // The client set on the WebView must claim the link and load it in this same view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/HomeWeb/luzes.jsp"));
        assertEquals("http://127.0.0.1/HomeWeb/luzes.jsp", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void closeDestroysWebView() throws IOException, InterruptedException
    {
        WebView webView = webView(start());
        // Destroying the activity is expected to destroy its WebView.
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // the hub's answer comes after the close: the check thread must not crash
        String closed = "http://127.0.0.1:" + closedPort() + "/HomeWeb/";
        start("userLogin", "maria", "localmaria", closed, "remotemaria", closed);
        controller.destroy();
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from Home's threads are collected while they are joined; the
        // previous handler is restored before asserting so a failure doesn't leave this one
        // installed.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        endHomeThreads();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertEquals(List.of(), crashes);
    }
}
