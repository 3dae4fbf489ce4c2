/*
 * Sends form-encoded or JSON requests over HttpURLConnection and hands back the body as text.
 * Every public method funnels into request, which opens the connection, writes any body, picks the
 * normal or error stream by status, and reads it fully as UTF-8. getJson adds a parse step on top
 * and turns a body that is not a JSON object into null.
 */
package velvavik.com.fatweb.stteresa.security;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/*
    Plain HTTP calls to the school server. Each returns the response body, also for an error
    status (an OAuth error body is JSON the caller reads), or null when the server cannot be reached.
*/
public class JSONParser {

    /**
     * Used as both the connect and the read timeout, in milliseconds; a timeout is an IOException,
     * so the call returns null after 15 s.
     */
    private static final int TIMEOUT = 15000;

    /**
     * An error status with a JSON body still parses; an empty body ("" from request) is not a JSON
     * object, so it gives null.
     */
    public JSONObject getJson(String url) {
        String body = request("GET", url, null, null);
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Log.e("JSONParser", "Not a JSON object from " + url + ": " + body, e);
            return null;
        }
    }

    /**
     * Builds name=value pairs joined by '&', each part URL-encoded. For name "a b" and a null
     * value the form is "a+b=". An empty list still sends an empty body.
     */
    public String post(String url, List<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                form.append('=');
                form.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported, so this wrap only exists to satisfy the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return request("POST", url, form.toString(), "application/x-www-form-urlencoded");
    }

    // every caller's url carries the token (access_token=...), the one way the server reads it
    public String postJson(String url, String json, String token) {
        return request("POST", url, json, "application/json");
    }

    /**
     * Same path as postJson, but with the PUT method.
     */
    public String putJson(String url, String json, String token) {
        return request("PUT", url, json, "application/json");
    }

    /**
     * A null body means no output is opened, which is how GET goes out without one.
     */
    private String request(String method, String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");

            if (body != null) {
                // The declared length counts bytes, not chars: "é" is one char but two UTF-8
                // bytes, so the length is taken from the encoded array.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            // getResponseCode sends the request and waits for the status line; for 400 and above
            // getInputStream would throw, hence the error stream.
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (status >= 400) {
                Log.w("JSONParser", method + " " + url + " -> " + status);
            }
            // getErrorStream can return null when the server sent no body; that case gives ""
            // rather than null, keeping null for connection failure only.
            return in == null ? "" : read(in);
        } catch (IOException e) {
            Log.e("JSONParser", method + " " + url + " failed", e);
            return null;
        } finally {
            // Runs on every path, including failures after the connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 8 KB chunks and decodes only once all bytes are in, so a multi-byte UTF-8 character
     * split across two chunks still decodes intact.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

}
