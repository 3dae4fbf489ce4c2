package velvavik.com.fatweb.stteresa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velvavik.com.fatweb.stteresa.TestSupport.PARENT;
import static velvavik.com.fatweb.stteresa.TestSupport.context;
import static velvavik.com.fatweb.stteresa.TestSupport.server;

import android.content.Context;

import com.fatweb.myschoolapps.stteresa.R;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import velvavik.com.fatweb.stteresa.Connectivity.RestClient;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void securePreferencesKeepValuesAcrossInstancesAndNotInClear() {
        new SecurePreferences(context(), "secureTest", "master-key", true).put("accessToken", "token-12345");

        SecurePreferences again = new SecurePreferences(context(), "secureTest", "master-key", true);
        assertEquals("token-12345", again.getString("accessToken"));
        assertNull(again.getString("refreshToken"));
        assertNull(new SecurePreferences(context(), "secureTest", "other-key", true).getString("accessToken"));

        Map<String, ?> raw = context().getSharedPreferences("secureTest", Context.MODE_PRIVATE).getAll();
        assertEquals(1, raw.size());
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            assertFalse(entry.getKey().contains("accessToken"));
            assertFalse(entry.getValue().toString().contains("token-12345"));
        }
    }

    @Test
    public void jsonParserReturnsTheErrorBodyAndNullWhenUnreachable() throws Exception {
        server();
        List<NameValuePair> form = List.of(new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("username", PARENT), new BasicNameValuePair("password", "wrong"));
        String body = new JSONParser().post(context().getString(R.string.url_main) + "/oauth/v2/token", form);
        assertEquals("invalid_grant", new JSONObject(body).getString("error"));

        JSONObject refused = new JSONParser().getJson(context().getString(R.string.url_main) + "/api/alerts?access_token=nope");
        assertEquals("invalid_grant", refused.getString("error"));

        assertNull(new JSONParser().post("http://127.0.0.1:1/oauth/v2/token", form));
    }

    @Test
    public void restClientHasFinishedWhenItReturns() {
        server();
        String token = WebService.loginUser(PARENT, "parent123", context()).getAccessToken();
        final String[] result = new String[1];
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                result[0] = status + " " + body;
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                result[0] = status + " " + body;
            }
        };
        String url = context().getString(R.string.url_main) + "/api/alerts";

        RestClient.get(url, new RequestParams("access_token", token), handler);
        assertTrue(result[0], result[0].startsWith("200 ") && result[0].contains("School closed on Friday"));

        RestClient.get(url, new RequestParams("access_token", "nope"), handler);
        assertTrue(result[0], result[0].startsWith("401 "));
    }
}
