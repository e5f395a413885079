/*
 * Bridges the game to Google Play in-app billing through a shared static billing handler that
 * setGoogleBillingHandler must install first; until then every query reports no support or null. A
 * purchase registers a result listener that builds a JSON result and either hands it straight to
 * LayaPlatformCallback or, when the purchase succeeded and there is a player id and callback URL,
 * posts the receipt to that URL on a new thread and forwards the server's reply. Either way it
 * also records an AppsFlyer purchase or purchase-failed event.
 */
package eldetia.game.Market;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import demo.MainActivity;

import googleBilling.GoogleBillingHandler;
import googleBilling.GoogleBillingResultListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import eldetia.game.PlatformInterface.LayaPlatformCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketLibFun {
	private static GoogleBillingHandler googleBillingHandler = null;
	/**
	 * Replaced on every purchase, so only the latest purchase's listener is held here.
	 */
	private static GoogleBillingResultListener googleBillingResultListener = null;
	public static boolean queryGooglePlayInappSupport(){
		if(googleBillingHandler != null){
			return googleBillingHandler.supportInappBilling();
		}
		return false;
	}
	
	/**
	 * Returns null when no handler is installed or any row fails to convert, and an empty array
	 * when the handler returns no list.
	 */
	public static JSONArray getProductListForGooglePlay(){
		if(googleBillingHandler != null){
			String[][] ret = googleBillingHandler.getPurchaseProductList();
			JSONArray jarray = new JSONArray();			
			if(ret != null){
				for(int i=0;i<ret.length;i++){
					JSONObject jobj = new JSONObject();
					try {
						// Each row is read by position: id, title, price, description.
						jobj.put("productId", ret[i][0]);
						jobj.put("title", ret[i][1]);
						jobj.put("price", ret[i][2]);
						jobj.put("description", ret[i][3]);
						jarray.put(jobj);
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
			return jarray;
		}
		return null;
	}
	
	public static JSONObject purchaseForGooglePlay(final String productId,final String extraData,final String callback_uri){
		if(googleBillingHandler != null){
				googleBillingResultListener = new GoogleBillingResultListener(){
					@Override
					public void onBillingResult(boolean result,final String productId,
							final String purchased_data, final String signature) {
						try {
							// A missing or empty extraData leaves playerid at 0, which sends the
							// result straight to the game instead of to server verification.
							int playerid = 0;
							if(extraData != null && !extraData.isEmpty()){
								playerid = Integer.parseInt(extraData);
							}
							JSONObject retObj = new JSONObject();
							retObj.put("result", result);
							retObj.put("product_id", productId);
							if(result){
								retObj.put("purchase_data", purchased_data);
								retObj.put("data_signature", signature);
							}
							Log.d("[MarketLibFun]", "purchaseForGooglePlay Result:"+ retObj.toString());
							// Verification needs all three: a successful purchase, a non-empty
							// callback URL and a positive player id.
							if(result && !callback_uri.isEmpty() && playerid > 0){
								// 调用远端服务器校验消耗
								final StringBuffer receiptBuffer = new StringBuffer();
								// Builds a form body such as
								// playerid=42&purchaseData=...&signature=..., URL-encoding the
								// receipt so its own '&' or '=' characters cannot split the
								// fields.
								receiptBuffer.append("playerid=" + playerid);
								receiptBuffer.append("&purchaseData="
										+ URLEncoder.encode(purchased_data, "UTF-8"));
								receiptBuffer.append("&signature="
										+ URLEncoder.encode(signature, "UTF-8"));
								// The blocking HTTP call runs on its own thread rather than inside
								// the billing callback.
								Runnable runnable = new Runnable() {								
									@Override
									public void run() {
										try {
											doVerifyTransaction(receiptBuffer.toString(),callback_uri);
										} catch (Exception e) {
											Log.e("[MarketLibFun]", "purchaseForGooglePlay, e:" + e.getMessage());
											// Any verification failure still reports back to the
											// game, with an empty JSON object.
											LayaPlatformCallback.GetInstance().LP_BuyPropsCallback("{}");
										}
									}
								};
								Thread thread = new Thread(runnable);
								thread.start();
							}
							else{
								LayaPlatformCallback.GetInstance().LP_BuyPropsCallback(retObj.toString());
							}
							// The analytics event is sent whether or not verification was started,
							// and before it finishes.
							final Map<String, Object> eventValue = new HashMap<String, Object>();
							if(result){
								eventValue.put("af_content_id", productId);
								AppsFlyerLib.getInstance().trackEvent(MainActivity.getActivity().getApplicationContext(), "af_purchase", eventValue);
							}
							else{
								eventValue.put("af_content_id", productId);
								AppsFlyerLib.getInstance().trackEvent(MainActivity.getActivity().getApplicationContext(), "af_purchase_failed", eventValue);
							}
						} catch (JSONException e) {							
							Log.e("[MarketLibFun]", "purchaseForGooglePlay, e:" + e.getMessage());
						} catch (UnsupportedEncodingException e) {
							Log.e("[MarketLibFun]", "purchaseForGooglePlay, e:" + e.getMessage());
						}						
					}					
				};
			googleBillingHandler.googlePlayPurchase(productId,googleBillingResultListener,extraData);
		}
		// Always returns null; the outcome arrives only through LP_BuyPropsCallback.
		return null;
	}
	
	// 调用服务器去验证
	public static void doVerifyTransaction(String param, String verifyUrl) throws Exception {
		
		Log.d("[MarketLibFun]", "doVerifyTransaction receipt:" + param);

		String result = "";
		if (param != null) {
			// 发起POST请求
			URL url = new URL(verifyUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			OutputStreamWriter osw = new OutputStreamWriter(
					conn.getOutputStream());
			osw.write(param);
			osw.flush();
			osw.close();

			// A non-200 status reads the error stream, so the server's error body is still parsed
			// as JSON.
			InputStream inputStream = (conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn
					.getInputStream() : conn.getErrorStream());

			// 处理结果
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = "";
			while ((line = in.readLine()) != null) {
				result += line;
			}
			Log.d("[MarketLibFun]", "doVerifyTransaction Result:" + result);

			// 返回结果
			JSONObject retObj = new JSONObject(result);
			// Adds a boolean result that is true only when recode is 0; a reply without recode
			// defaults to -1 and so reads as false.
			retObj.put("result", retObj.optInt("recode",-1) == 0);
			LayaPlatformCallback.GetInstance().LP_BuyPropsCallback(retObj.toString());

		}

	}
	
	/**
	 * Must be called before the query and purchase methods, which do nothing useful while the
	 * handler is null.
	 */
	public static void setGoogleBillingHandler(GoogleBillingHandler handler){
		googleBillingHandler = handler;
	}
	

}
