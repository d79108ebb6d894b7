package jsk.studio.photoblender.network;

import android.content.Context;
import android.util.Log;

import com.a.a.a.h;
import com.a.a.a.k;
import com.a.a.m;
import com.a.a.n;
import com.a.a.s;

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
			m queue = k.a(context);

			String url = AppConfig.serviceUrl +"/"+ endPoint +"/"+ AppConfig.appId;
			Log.e("url"," "+url);
			JSONObject params = new JSONObject();
			
			// GET request
			h getRequest = new h(0, url, params, new n.b<JSONObject>()
                    {
                        @Override
                        public void a(JSONObject response) {
                        	try {
                            	Log.e("reponse",response.toString());
                            	if(response != null) {
                                    AppConfig.privacyLink = response.getString("privacy_link");
                                    AppConfig.acLink = response.getString("ac_link");

                                    JSONArray results = response.getJSONArray("data");
									if(results != null) {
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
                    }, new n.a() {

                        @Override
                        public void a(s error) {
                            Log.e("Error", "Error: " + error.getMessage());
                            listener = (AppsCallback) context;
							listener.onAppsLoaded(null);
                        }
                    });
        queue.a(getRequest);
		} catch (Exception e) {
			e.printStackTrace();
			listener = (AppsCallback) context;
			listener.onAppsLoaded(null);
		}
	}	
}
