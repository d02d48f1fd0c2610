/*
 * Bridge exposed to page scripts as AndroidScript. JavascriptInterface methods are not called on
 * the UI thread, so UI work is posted through the Handler created in Home. mContext must be a Home
 * instance, since it is cast to one. noRedirectForeground only sets a static flag, so it runs
 * directly.
 */
package homemanager.android;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

public class WebViewScriptInterface
{
    Context mContext;
    Handler handler;

    WebViewScriptInterface(Context c, Handler h)
    {
        mContext = c;
        handler = h;
    }

    @JavascriptInterface
    public void openChangeUser()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((Home) mContext).showLoginScreen();
            }
        });
    }

    @JavascriptInterface
    public void noRedirectForeground()
    {
        Home.resumeRedirByApp = false;
    }

    @JavascriptInterface
    public void setBrightness(final int value)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((Home) mContext).changeBrightness(value);
            }
        });
    }
}
