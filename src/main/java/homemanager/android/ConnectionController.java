/*
 * Probes one URL over HTTP and, when readURLs is set and the reply is 200, parses the body as JSON
 * for a noUser flag and a user's local and remote addresses. connect fills the fields that the
 * getters then report, so the getters are meant to be read after a connect call. Any exception,
 * including a body that isn't JSON or lacks a key, turns the code into 0.
 */
package homemanager.android;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ConnectionController
{
    private int code;
    private Boolean noUser;
    private String localURL;
    private String remoteURL;

    public void connect(String url, int timeout, boolean readURLs)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            code = connection.getResponseCode();

            if (readURLs && code == HttpURLConnection.HTTP_OK)
            {
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // throws and ends in code 0.
                JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                // A missing noUser key leaves null, which the next check treats like false; when
                // noUser is true, the URL fields keep whatever an earlier call set.
                noUser = answer.has("noUser") ? answer.getBoolean("noUser") : null;

                if (noUser == null || !noUser)
                {
                    localURL = answer.getString("localURL");
                    remoteURL = answer.getString("remoteURL");
                }
            }
            connection.disconnect();
        }
        catch (Exception e)
        {
            // Overrides a 200 already read when parsing fails afterwards, so callers see one
            // failure value.
            code = 0;
        }
    }

    public int getCode()
    {
        return code;
    }

    public Boolean getNoUser()
    {
        return noUser;
    }

    public String getLocalURL()
    {
        return localURL;
    }

    public String getRemoteURL()
    {
        return remoteURL;
    }
}
