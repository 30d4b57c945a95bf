package cn.veldarel.iot.util;

import org.json.JSONArray;

/**
 * The app's process-wide state: the device list from the last GetDeviceList reply, kept for the
 * life of the process.
 */
public class Application extends android.app.Application {

    private JSONArray deviceArray;
    private String deviceListResponse;

    /** The cached devices, or null before the first reply. */
    public JSONArray getDeviceArray() {
        return deviceArray;
    }

    public void setDeviceArray(JSONArray deviceArray, String response) {
        this.deviceArray = deviceArray;
        this.deviceListResponse = response;
    }
}
