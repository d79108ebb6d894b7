/*
 * Fetches an app list from the service with a Volley GET and stores the returned privacy, ac and
 * support links in AppConfig. It then hands the parsed list to the calling Context, which must
 * implement AppsCallback. Failures of the request or of parsing are reported as
 * onAppsLoaded(null).
 */
package jsk.studio.photoblender.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import jsk.studio.photoblender.config.AppConfig;
import jsk.studio.photoblender.model.AppInfo;

public class AppsApiClient {
	
	AppsCallback listener;

	public interface AppsCallback {
	    public void onAppsLoaded(ArrayList<AppInfo> apps);
	}
	
	/**
	 * All or nothing: if any entry lacks application_name, application_link or icon_link, for
	 * example the third of five, the whole result is null rather than a partial list.
	 */
	private ArrayList<AppInfo> parseApps(JSONArray result) {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		try {
			for(int i = 0; i < result.length(); i++) {
				AppInfo app_entity = new AppInfo();
				app_entity.setName(result.getJSONObject(i).getString("application_name"));
				app_entity.setUrl(result.getJSONObject(i).getString("application_link"));
				app_entity.setIcon(result.getJSONObject(i).getString("icon_link"));
				apps.add(app_entity);
			}
		} catch (Exception e) {
            apps = null;
		}
		return apps;
	}

	public void fetchApps(final Context context, String endPoint) {
		try {
			// A new request queue is created on every call.
			RequestQueue queue = Volley.newRequestQueue(context);

			// With appId 67 and an endPoint of "apps", the URL becomes serviceUrl + "/apps/67".
			String url = AppConfig.serviceUrl +"/"+ endPoint +"/"+ AppConfig.appId;
			Log.e("url"," "+url);
			JSONObject params = new JSONObject();
			
			// GET request
			JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, params, new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                        	try {
                            	Log.e("reponse",response.toString());
                            	if(response != null) {
                                    // These getString calls throw if a key is missing, so all
                                    // three links must be present before the data array is read;
                                    // otherwise the catch below reports null.
                                    AppConfig.privacyLink = response.getString("privacy_link");
                                    AppConfig.acLink = response.getString("ac_link");
                                    AppConfig.supportLink = response.getString("support_link");

                                    JSONArray results = response.getJSONArray("data");
									if(results != null) {
										// The Context passed to fetchApps is cast here, and one
										// that does not implement AppsCallback throws
										// ClassCastException.
										listener = (AppsCallback) context;
										listener.onAppsLoaded(parseApps(results));
									}
                            	} else {
									listener = (AppsCallback) context;
									listener.onAppsLoaded(null);
								}
                            }  catch (Exception e) {
                            	e.printStackTrace();
                            	listener = (AppsCallback) context;
								listener.onAppsLoaded(null);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP errors reach this listener, and callers receive
                            // null just as they do for a bad response.
                            Log.e("Error", "Error: " + error.getMessage());
                            listener = (AppsCallback) context;
							listener.onAppsLoaded(null);
                        }
                    });
        queue.add(getRequest);
		} catch (Exception e) {
			e.printStackTrace();
			listener = (AppsCallback) context;
			listener.onAppsLoaded(null);
		}
	}	
}
