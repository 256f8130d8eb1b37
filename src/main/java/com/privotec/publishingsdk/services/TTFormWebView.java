/*
 * Shows a web page as a transparent overlay on the activity's root view and turns links in a
 * custom URL scheme into actions. The page signals an action by loading a link whose response
 * query parameter holds JSON with an actions array. close and openurl are built in; other types
 * run callbacks registered with mapAction. start must run before closing, since it stores the
 * activity the close methods post to. Touch blocking is switched on when the view opens and off in
 * closeWebView, through a method found by reflection.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTFormWebView {

	public interface TTFormDelegate{
		void onClosed();
	}
	
	public TTFormWebView(){
	}
	
	/**
	 * mapAction stores keys in lower case and parseResponse looks them up in lower case, so action
	 * types match regardless of case.
	 */
	private Map<String, TTFormAction> mActionMap = new HashMap<String, TTFormWebView.TTFormAction>();
	protected static final String TAG = TTFormWebView.class.getSimpleName();
	private ViewGroup mMainLayer;
	private WebView mWebView;
	private Activity mActivity;
	private TTFormDelegate mDelegate;
	
	/**
	 * Stores the activity at once but builds and attaches the view later on the UI thread, so
	 * isDisplayed can still be false right after this returns.
	 */
	protected void start(final String url, final Activity activity){
		mActivity = activity;
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				mWebView = new WebView(activity);
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.getSettings().setJavaScriptEnabled(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				}
				mWebView.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.JELLY_BEAN) {
					mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
					mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}

				//block touches on full web view
				unityBlockTouches(true);

				// The root of the decor view is used so the overlay covers the whole window.
				mMainLayer = (ViewGroup)activity.getWindow().getDecorView().getRootView();
				if(mMainLayer != null){					
					mMainLayer.addView(mWebView);
					mWebView.setWebViewClient(new WebViewClient(){
						
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							Uri uri = Uri.parse(url);
							// Custom-scheme links never navigate: the response parameter is pulled
							// out and parsed, and returning true stops the WebView from loading
							// it. All other links load normally.
							if (url.startsWith("privotec://")) {
								String param = null;
								// Example: the query a=1&response=%7B%7D splits into two pairs,
								// and the second decodes to key response with value {}, which is
								// parsed. The first response pair wins, and a pair without = is
								// skipped.
								String[] p  =  url.split("\\?");
								if(p.length > 1)
								{
									p = p[1].split("&");										
									for (String kv : p){
										String[] k = kv.split("=");
										String key = null;
										try {
											key = URLDecoder.decode(k[0], "UTF-8");
											if( k.length > 1 && key.compareTo("response") == 0 ){
												param = URLDecoder.decode(k[1], "UTF-8");
												break;
											}
										} catch (UnsupportedEncodingException e){
											Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
										}
									}
								}
								
								// A link with no response parameter is still consumed;
								// parseResponse then only logs.
								if(param == null){
									Log.d(TAG, "not action parameter: " + url);
								}
								parseResponse(param);
								return true;
							}
							return false;
						};
						
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
						}
						
						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							super.onReceivedError(view, errorCode, description,
									failingUrl);
						}
					});
					mWebView.loadUrl(url);
					mWebView.requestFocus();
				}
			}
		});
	}
	/**
	 * Handles each action object in array order. Entries that are not objects, or that have no
	 * type, are skipped. A malformed JSON string is logged and ignored.
	 */
	protected void parseResponse(String param){
		if(param == null){
			Log.e(TAG, "Response cannot be parsed.");
			return;
		}
		try {			
			JSONObject responseJson = new JSONObject(param);
			JSONArray actions = responseJson.optJSONArray("actions");
			if(actions != null && actions.length() > 0){
				for(int i = 0; i < actions.length(); i++){
					JSONObject action = actions.optJSONObject(i);
					if(action != null){
						String type = action.optString("type", null);
						if (type == null) {
							continue;
						}
						if( type.toLowerCase().equals("close")){
							// close and openurl are checked before the map, so mapAction cannot
							// override them.
							closeWebView();
							continue;
						}
						if( type.toLowerCase().equals("openurl")){
							String url = action.optString("url", null);
							if(url != null){
								// Opens the url through AppLauncher with the store name from
								// global data; an action with no url does nothing.
								String store = ((GlobalData)ServiceManager.instance().getGlobalData()).getStore();
								AppLauncher appLauncher = new AppLauncher();
								appLauncher.OpenAppImpl(store, null, url, mActivity);
							}							
							continue;
						}
						
						TTFormAction formAction = mActionMap.get(type.toLowerCase());
						if(formAction != null)
						{
							formAction.doAction(action);
						}else{
							Log.e(TAG, "no action mapped for type " + type);
						}
					}
				}
			}else{
				Log.e(TAG, "response json did not contain any actions.");
			}
			
		} catch (JSONException e) {
			Log.d(TAG, "failed to parse response: " + param);
		}
	}
	
	/**
	 * Closes like closeWebView but leaves touch blocking unchanged; actionData is not read.
	 */
	protected void handleActionClose(JSONObject actionData){
		if(mActivity == null){
			Log.e(TAG, "mActivity is null !");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				closeWebViewOnUiThread();
				
			}
		});
		
	}

	/**
	 * Touch blocking is released before the activity check, so this happens even if start was
	 * never called. The view itself is removed later on the UI thread.
	 */
	public void closeWebView(){
		//release touches on full web view
		unityBlockTouches(false);

		if(mActivity == null){
			Log.e(TAG, "mActivity is null !");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			closeWebViewOnUiThread();
			}
		});
	}

	/**
	 * Must run on the UI thread. Blanks and clears the page before detaching it. Setting mWebView
	 * to null makes a second close do nothing, so the delegate hears onClosed once per opened
	 * view.
	 */
	protected void closeWebViewOnUiThread()
	{
		if(mWebView != null)
		{
			mWebView.loadUrl("about:blank");
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);
			mMainLayer.removeView(mWebView);
			mWebView = null;
			if(mDelegate != null){
				mDelegate.onClosed();
			}
		}
	}
	
	public boolean isDisplayed(){
		return mWebView != null;
	}
	
	/**
	 * A later mapping for the same type, in any letter case, replaces the earlier one.
	 */
	public void mapAction(String action, TTFormAction callback){
		mActionMap.put(action.toLowerCase(), callback);
	}

	public interface TTFormAction{
		void doAction(JSONObject actionData);		
	}

	/**
	 * Looks up a static blockTouches(boolean) method by class name at run time. If that class is
	 * absent, the exception is only printed, so the form still works without it.
	 */
	private void unityBlockTouches(boolean blockTouchesValue){
		try {
			Class unityUtilsClass = Class.forName("com.privotec.publishingsdk.unity.UnityUtils");
			if(unityUtilsClass != null){
				Method blockTouchesMethod = unityUtilsClass.
						getMethod("blockTouches",boolean.class);
				blockTouchesMethod.invoke(null,blockTouchesValue);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called back from closeWebViewOnUiThread after the view is removed.
	 */
	public void setDelegate(TTFormDelegate delegate) {
		mDelegate = delegate;
	}
}
