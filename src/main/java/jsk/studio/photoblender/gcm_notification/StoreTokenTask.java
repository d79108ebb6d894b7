/*
 * Posts the device token and AppConfig.appId as a form to the storeGCM endpoint, then records the
 * HTTP status and the parsed JSON reply in fields. It can run as an AsyncTask through execute, or
 * be called directly with sendToken on a worker thread, as RegistrationIntentService does. A
 * direct caller then reads statusCode.
 */
package jsk.studio.photoblender.gcm_notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import jsk.studio.photoblender.config.AppConfig;

public class StoreTokenTask extends AsyncTask<String, Void, Void> {

    JSONObject responseJson;
    Context context;
    InputStream responseStream;
    int statusCode;
    /**
     * Built when each task is created, so it uses whatever serviceUrl holds at that moment.
     */
    private String storeUrl = AppConfig.serviceUrl + "/storeGCM/demo_app";

    public StoreTokenTask(Context c) {
        context = c;
    }

    @Override
    protected Void doInBackground(String... params) {
        return sendToken(params);
    }

    protected Void sendToken(String... params) {
        // At least one argument is required; the first is the token and any others are ignored.
        String token = params[0];
        Log.i("Token", "sending device token");
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(storeUrl);
        HttpResponse response;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("app_id", AppConfig.appId));
            nameValuePairs.add(new BasicNameValuePair("device_token", token));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httppost);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e("Fail 1", e.toString());
            // When the request fails, statusCode keeps its earlier value, which is 0 for a new
            // task, and no reply is read.
            return null;
        }
        try {
            responseStream = response.getEntity().getContent();
            // The reply is decoded as ISO-8859-1; a body that is not a JSON object leaves
            // responseJson null without raising any error.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                System.out.println(sb);
            }
            responseStream.close();

            String jsonString = sb.toString();
            responseJson = new JSONObject(jsonString);
            Log.e("Sam GCM add", responseJson.toString());
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        handleResult(result);
    }

    /**
     * Only calls the base onPostExecute; a subclass can override it to act when the task
     * completes.
     */
    protected void handleResult(Void result) {
        super.onPostExecute(result);
    }
}
