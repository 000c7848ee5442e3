/*
 * Holds the shared client state and starts each request on its own thread. init must run first,
 * because it stores the context that getDeviceId uses and fills the three headers that GetRequest
 * and PostRequest send. The URL helpers build the class and user endpoints from the base URL and
 * version. getDeviceId derives a hex identifier once and caches it.
 */
package com.obbelix.cloud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CloudClient {
	public static Context context;

	protected static String appId, appKey;

	private static String deviceId = null;

    /**
     * The system property com.obbelix.cloud.baseUrl points it elsewhere, such as a server on this
     * machine.
     */
    private static String baseUrl = System.getProperty("com.obbelix.cloud.baseUrl", "https://api.cloud.example/");
    private static String apiVersion = "1.0";

    /**
     * Only init fills these slots, so until it runs they are null.
     */
    static Pair[] headers = new Pair[3];

    public static boolean enabled = true;

	public static void init(Context ctx, String aId, String aKey) {
		context = ctx;
        appId = aId;
        appKey = aKey;
        headers[0] = new Pair("Content-Type", "application/json");
        headers[1] = new Pair("X-MeCloud-AppID", aId);
        headers[2] = new Pair("X-MeCloud-AppKey", aKey);
	}

    public static String getApiUrl() {
        // Joins the base URL, the version and a slash, so getClassesUrl ends in 1.0/classes/.
        return baseUrl + apiVersion + "/";
    }

    public static String getClassesUrl() {
        return getApiUrl() + "classes/";
    }

    public static String getUserUrl() {
        return getApiUrl() + "user/";
    }

    public static void get(String url, String data, Callback callback) {
        // The callback runs on this new thread, not on the caller's thread.
        new Thread(new GetRequest(url, data, callback)).start();
    }

    public static void post(String url, String data, Callback callback) {
        new Thread(new PostRequest(url, data, callback)).start();
    }

	public static String getDeviceId() {

		// Computed once and then cached, which needs init to have set context.
		if (deviceId == null) {
			String serial = android.os.Build.SERIAL;
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Adds one digit per Build field: its length mod 10, so a MODEL of 12 characters adds
			// 2.
			String m_szDevIDShort = "35" +
					(Build.BOARD.length()%10)+ (Build.BRAND.length()%10) +
					(Build.CPU_ABI.length()%10) +(Build.DEVICE.length()%10)+
					(Build.DISPLAY.length()%10)+ (Build.HOST.length()%10) +
					(Build.ID.length()%10)+ (Build.MANUFACTURER.length()%10) +
					(Build.MODEL.length()%10) +(Build.PRODUCT.length()%10)+
					(Build.TAGS.length()%10)+ (Build.TYPE.length()%10) +
					(Build.USER.length()%10);

			String rawID = serial + m_szDevIDShort + android_id;

			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			digest.update(rawID.getBytes(), 0, rawID.length());
			byte[] hash = digest.digest();
			String hiString = new String();
			// Writes two hex digits per byte, zero-padded: 0x0A gives 0a. The 16-byte MD5 becomes
			// 32 characters before upper-casing.
			for (int i = 0; i < hash.length; i++) {
				int b = (0xFF & hash[i]);
				if (b <= 0xF) hiString += "0";
				hiString += Integer.toHexString(b);
			}
			deviceId = hiString.toUpperCase();
			return deviceId;
		}

		return deviceId;
	}
}
