/*
 * Builds an Apache HttpClient with 15-second connect and read timeouts and posts a JSON body
 * through it, returning the reply as text. securePostClient supplies the client; postResponse then
 * fills a caller-made HttpPost and runs it on that client. The thread-safe connection manager lets
 * one client serve requests from several threads.
 */
package velvavik.com.fatweb.stteresa.security;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class Rest {

    /**
     * In milliseconds; used for both connection setup and socket reads, so a read that gets no
     * data for 15 seconds ends in an exception.
     */
    private static final int TIMEOUT = 15000;

    /*
        name : securePostClient
        description : a client that speaks http (port 80) and https (on the given port)
    */
    public static DefaultHttpClient securePostClient(int port) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Only https uses the port argument, which becomes the port for https URLs that give none
        // of their own.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    /*
        name : postResponse
        description : posts the json and returns the response body (also for an error status)
    */
    public static String postResponse(String json, DefaultHttpClient httpclient, HttpPost httppost) throws IOException {
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType("application/json");
        httppost.setEntity(entity);
        httppost.setHeader("Accept", "application/json");

        HttpResponse response = httpclient.execute(httppost);
        // A reply without a body, such as a 204 status, yields an empty string instead of null.
        if (response.getEntity() == null) {
            return "";
        }
        // UTF-8 applies only when the reply names no charset of its own.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

}
