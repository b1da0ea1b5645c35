/*
 * Builds Apache HttpClient instances and can route one through a fixed proxy. newDefaultHttpClient
 * returns a client with no proxy set. setProxy must then be called on it separately; it registers
 * credentials for the proxy's host and port and makes that host the default route for the client's
 * requests.
 */
package fr.daldetro.agenda2;

import android.os.Build;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientUtils {

    private static final String PROXY_IP = "192.168.2.18";
    private static final int PROXY_PORT = 3128;

    public static DefaultHttpClient newDefaultHttpClient() {
        final DefaultHttpClient client = new DefaultHttpClient();
        final String productName = Build.PRODUCT;
        productName.contains("sdk");
        return client;

    }

    public static void setProxy(final DefaultHttpClient client) {

        client.getCredentialsProvider().setCredentials(new AuthScope(PROXY_IP, PROXY_PORT),
                                                       new UsernamePasswordCredentials("username",
                                                                                       "password"));
        HttpHost proxy = new HttpHost(PROXY_IP, PROXY_PORT);
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

}
