package com.galravo.jewelsquest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Client for the level server: level updates kept in the "Settings" shared preferences, and
 * win/fail statistics. Every call but readUpdateLevel blocks, so run them off the UI thread.
 */
public class GameHelper {
	private final String LEVELS_URL = System.getProperty("jewelsquest.levels", "http://levels.galravo.example/jewelsquest/");

	public GameHelper(Activity activity) {
	}

	public static boolean isHaveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	//form POST to the level server; "" without network, on an error status or on any failure
	String webInvoke(Context context, String methodName, List<NameValuePair> params) {
		String data = "";
		try {
			if (isHaveNetwork(context)) {
				// One client per call: the callers run on several threads at once.
				HttpParams myParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(myParams, 10000);
				HttpConnectionParams.setSoTimeout(myParams, 10000);
				HttpPost httpPost = new HttpPost(LEVELS_URL + methodName);
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = new DefaultHttpClient(myParams).execute(httpPost);
				String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (response.getStatusLine().getStatusCode() == 200)
					data = ret;
			}
		} catch (Exception e) {
			System.out.println("Error " + methodName + ":" + e.getMessage());
		}
		return data;
	}

	//fetches every level the server lists and keeps it as "UpdateLevel"+N
	public void updateLevel(Activity activity) {
		try {
			String result = webInvoke(activity, "listLevel", new ArrayList<NameValuePair>());
			if (result.equals(""))
				return;
			Element xml_element = new XmlReader().parse(result);
			SharedPreferences.Editor editor = activity.getSharedPreferences("Settings", Activity.MODE_PRIVATE).edit();
			for (Element ele : xml_element.getChildrenByName("level")) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("level", ele.getAttribute("value")));
				String content = webInvoke(activity, "getLevel", nameValuePairs);
				// A level that failed to download keeps its earlier copy, if any.
				if (!content.equals(""))
					editor.putString("UpdateLevel" + Integer.parseInt(ele.getAttribute("value")), content);
			}
			editor.commit();
		} catch (Exception e) {
			System.out.println("Error updateLevel:" + e.getMessage());
		}
	}

	//the kept update of a level, "" when there is none
	public String readUpdateLevel(Activity activity, int level) {
		return activity.getSharedPreferences("Settings", Activity.MODE_PRIVATE).getString("UpdateLevel" + level, "");
	}

	public void submitWin(Activity activity, int level, int move, int score, int fail) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("level", "" + level));
		nameValuePairs.add(new BasicNameValuePair("move", "" + move));
		nameValuePairs.add(new BasicNameValuePair("score", "" + score));
		nameValuePairs.add(new BasicNameValuePair("fail", "" + fail));
		webInvoke(activity, "submitWin", nameValuePairs);
	}

	public void submitFail(Activity activity, int level, int item) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("level", "" + level));
		nameValuePairs.add(new BasicNameValuePair("item", "" + item));
		webInvoke(activity, "submitFail", nameValuePairs);
	}
}
