/*
 * Produces a device identifier by trying several sources in turn and prefixing the result with a
 * tag for the source used. getDeviceId also stores system services and the System_Info preferences
 * in static fields. getUUID reads that stored preference, so getDeviceId must run before any
 * direct getUUID call. getMD5 turns a string into a hex MD5 digest, which is used for the IMEI and
 * the MAC address.
 */
package demo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Common {
    private static WifiManager wifiManager;
    private static SharedPreferences preference;
    private static TelephonyManager telephonyManager;
    private static Vibrator vibrator;
    private static PackageManager packageManager;

    private static AppEventsLogger logger;

    public static String getDeviceId(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        preference = context.getSharedPreferences("System_Info", Context.MODE_PRIVATE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        packageManager = context.getPackageManager();
        StringBuilder deviceId = new StringBuilder();
        try {
            // The IMEI and SIM serial are tried only when READ_PHONE_STATE is granted; the IMEI is
            // hashed, and the serial is used as is.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String imei = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(imei)) {
                    deviceId.append("imei_");
                    deviceId.append(getMD5(imei));
                    Log.d("getDeviceId : ", deviceId.toString());
                    return deviceId.toString();
                }
                String sn = telephonyManager.getSimSerialNumber();
                if (!TextUtils.isEmpty(sn)) {
                    deviceId.append("sn_");
                    deviceId.append(sn);
                    Log.d("getDeviceId : ", deviceId.toString());
                    return deviceId.toString();
                }
            }
            // The Android ID and Build.SERIAL are joined into one value for the as_ prefix.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
            if (!TextUtils.isEmpty(androidId)) {
                deviceId.append("as_");
                deviceId.append(androidId);
                Log.d("getDeviceId : ", deviceId.toString());
                return deviceId.toString();
            }
            // The Wi-Fi MAC address is hashed before use.
            String wifi = wifiManager.getConnectionInfo().getMacAddress();
            if (!TextUtils.isEmpty(wifi)) {
                deviceId.append("wifi_");
                deviceId.append(getMD5(wifi));
                Log.d("getDeviceId : ", deviceId.toString());
                return deviceId.toString();
            }

            String uuid = getUUID();
            if (!TextUtils.isEmpty(uuid)) {
                deviceId.append("id_");
                deviceId.append(uuid);
                Log.d("getDeviceId : ", deviceId.toString());
                return deviceId.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the id falls back to the persisted UUID under the id_ prefix.
            deviceId.append("id_").append(getUUID());
        }
        Log.d("getDeviceId : ", deviceId.toString());
        return deviceId.toString();
    }

    public static String getMD5(String val) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes("UTF-8"));
            byte[] bytes = md5.digest();
            // A positive BigInteger's hex form drops leading zeros, so a digest starting with byte
            // 0x0a gives text starting with a and shorter than 32 characters.
            return new BigInteger(1, bytes).toString(16);
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {
        }
        // If MD5 or UTF-8 is unavailable, the input is returned unchanged.
        return val;
    }

    public static String getUUID() {
        // Reads the saved UUID. When it is absent, a random one is generated and committed
        // synchronously, so later calls and later launches return the same value.
        String uuid = preference.getString("SYSTEM_UUID", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            preference.edit().putString("SYSTEM_UUID", uuid).commit();
        }
        return uuid;
    }

}
