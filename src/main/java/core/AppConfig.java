package core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

/**
 * The app's settings: the signed-in user and the current device, kept in the app's
 * SharedPreferences so that later screens and later starts see them. The user id and type are
 * written under the same keys by the sign-in screen.
 */
public class AppConfig {

    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    /** One per process, bound to the application context. */
    public static synchronized AppConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppConfig(app);
        }
        return instance;
    }

    public int getUserId() {
        return prefs.getInt("userId", 0);
    }

    public int getUserType() {
        return prefs.getInt("userType", 0);
    }

    public int getDeviceId() {
        return prefs.getInt("deviceId", 0);
    }

    /** The phone's current offset from UTC in minutes, as the server reads TimeZones. */
    public int getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public void setDeviceId(int deviceId) {
        prefs.edit().putInt("deviceId", deviceId).apply();
    }

    public void setDeviceName(String deviceName) {
        prefs.edit().putString("deviceName", deviceName).apply();
    }

    public void setDeviceModel(int deviceModel) {
        prefs.edit().putInt("deviceModel", deviceModel).apply();
    }

    public void setDeviceIcon(int deviceIcon) {
        prefs.edit().putInt("deviceIcon", deviceIcon).apply();
    }

    public void setModelName(String modelName) {
        prefs.edit().putString("modelName", modelName).apply();
    }

    public void setSendCommand(String sendCommand) {
        prefs.edit().putString("sendCommand", sendCommand).apply();
    }
}
