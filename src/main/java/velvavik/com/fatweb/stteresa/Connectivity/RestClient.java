package velvavik.com.fatweb.stteresa.Connectivity;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.HttpEntity;

/*
    Synchronous calls over loopj: every caller runs them inside doInBackground and reads
    what its handler set as soon as the call returns. Urls are absolute.
*/
public class RestClient {

    private static final String CONTENT_TYPE_JSON = "application/json";

    private static SyncHttpClient client = new SyncHttpClient();

    public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void post(Context context, String url, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        client.post(context, url, entity, CONTENT_TYPE_JSON, responseHandler);
    }

    public static void put(Context context, String url, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        client.put(context, url, entity, CONTENT_TYPE_JSON, responseHandler);
    }

}
