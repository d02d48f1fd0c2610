// Stand-in for the redirect hub and a home central, servers that can't be had here: one HTTP server on 127.0.0.1.
// /Redirect/getURLs.do?login=USER answers the URLs registered for USER, or {"noUser":true};
// /HomeWeb/test.do answers 200, so getCentralURL() is a central that answers.
// The hub's fixed host reaches it through the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=getPort().
package homeweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HubServer
{
    private final HttpServer server;
    private final Map<String, String> logins = new ConcurrentHashMap<>();

    public HubServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Redirect/getURLs.do", exchange -> {
            String login = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
                if (pair.startsWith("login="))
                    login = URLDecoder.decode(pair.substring("login=".length()), StandardCharsets.UTF_8);
            answer(exchange, logins.getOrDefault(login, "{\"noUser\":true}"));
        });
        server.createContext("/HomeWeb/test.do", exchange -> answer(exchange, "ok"));
        server.start();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public void register(String login, String localURL, String remoteURL)
    {
        logins.put(login, "{\"localURL\":\"" + localURL + "\",\"remoteURL\":\"" + remoteURL + "\"}");
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String getCentralURL()
    {
        return "http://127.0.0.1:" + getPort() + "/HomeWeb/";
    }

    public void stop()
    {
        server.stop(0);
    }
}
