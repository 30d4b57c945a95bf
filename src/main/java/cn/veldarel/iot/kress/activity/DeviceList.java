/*
 * Lists the user's devices from a device array cached on the Application object, filtered by three
 * tabs: all, online and offline. When the cache is empty, filterDevices asks the server for the
 * whole list. onResponse stores the result in the cache and posts a message to a Handler, which
 * runs filterDevices again with the current tab. DeviceAdapter draws each device with a status
 * line and colours, and highlights the device whose id AppConfig holds. Tapping a row saves that
 * device's fields into AppConfig and closes the screen.
 */
package cn.veldarel.iot.kress.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import core.AppConfig;
import core.ApiRequest;

import cn.veldarel.iot.util.Application;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements View.OnClickListener, ApiRequest.ResponseListener {

    private Button allTab, onlineTab, offlineTab;
    private ImageButton refreshButton;
    /**
     * Devices that pass the current filter, in cache order. The adapter reads rows straight from
     * this list, so notifyDataSetChanged must follow every change.
     */
    private List<JSONObject> devices;
    private ListView deviceListView;
    private DeviceAdapter adapter;
    /**
     * 0 = all, 1 = online, 2 = offline. It is kept so that a refiltering after a reload stays on
     * the tab the user chose.
     */
    private int filterType = 0;

    /**
     * Created with the Activity, so it runs handleMessage on the thread that built it. onResponse
     * only posts here instead of filtering itself, and the message content is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);

                filterDevices(filterType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicelist);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the search screen. This list stays open underneath.
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DeviceList.this, SearchDevice.class));
            }
        });

        allTab = (Button) findViewById(R.id.tabAll);
        onlineTab = (Button) findViewById(R.id.tabOn);
        offlineTab = (Button) findViewById(R.id.tabOff);
        refreshButton = (ImageButton) findViewById(R.id.refreshButton);

        // Fetches the list again. The cached array is replaced only when the reply has state 0.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestDeviceList();
            }
        });

        allTab.setOnClickListener(this);
        onlineTab.setOnClickListener(this);
        offlineTab.setOnClickListener(this);

        devices = new LinkedList<JSONObject>();
        deviceListView = ((ListView) findViewById(R.id.deviceList));
        deviceListView.setAdapter(adapter = new DeviceAdapter(this));
        deviceListView.setCacheColorHint(Color.TRANSPARENT);
        deviceListView.setTextFilterEnabled(true);
        deviceListView.setCacheColorHint(Color.TRANSPARENT);
        deviceListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Copies the tapped device's id, name, model, icon, model name and send
                    // command into AppConfig, then closes the list. Any missing key throws before
                    // finish, so the screen stays open with only part of AppConfig updated.
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        try {
                            AppConfig.getInstance(DeviceList.this).setDeviceId((devices
                                    .get(position)).getInt("id"));
                            AppConfig.getInstance(DeviceList.this).setDeviceName((devices
                                    .get(position)).getString("name"));
                            AppConfig.getInstance(DeviceList.this).setDeviceModel((devices
                                    .get(position)).getInt("model"));
                            AppConfig.getInstance(DeviceList.this).setDeviceIcon((devices
                                    .get(position)).getInt("icon"));
                            AppConfig.getInstance(DeviceList.this).setModelName((devices
                                    .get(position)).getString("modelName"));
                            AppConfig.getInstance(DeviceList.this).setSendCommand((devices
                                    .get(position)).getString("sendCommand"));
                            adapter.notifyDataSetChanged();
                            DeviceList.this.finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // First fill uses the "all" tab. With an empty cache this also starts the first server
        // request.
        filterDevices(0);
    }

    private void requestDeviceList() {

        // PageNo 1 with PageCount 10000 asks for the whole list in one page. TypeID 0 and IsAll
        // true ask for no server-side filter, since filtering happens locally.
        ApiRequest request = new ApiRequest(this, 1,
                (String) getResources().getText(R.string.urlPrefix),
                "GetDeviceList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ID", AppConfig.getInstance(this).getUserId());
        params.put("PageNo", 1);
        params.put("PageCount", 10000);
        params.put("TypeID", 0);
        params.put("IsAll", true);
        params.put("Language", getResources().getConfiguration().locale
                .getLanguage());

        request.setResponseListener(this);
        // The reply comes back through onResponse.
        request.sendForList(params);
    }

    private void filterDevices(int type) {
        // The list is cleared first, so the same call both switches tab and rebuilds after new
        // data.
        devices.clear();
        filterType = type;
        // All three tabs are reset to black, then only the active one is coloured blue. A type
        // outside 0 to 2 leaves none highlighted and adds no rows.
        allTab.setTextColor(Color.BLACK);
        onlineTab.setTextColor(Color.BLACK);
        offlineTab.setTextColor(Color.BLACK);
        switch (filterType) {
            case 0:
                allTab.setTextColor(Color.rgb(94, 163, 254));
                break;
            case 1:
                onlineTab.setTextColor(Color.rgb(94, 163, 254));
                break;
            case 2:
                offlineTab.setTextColor(Color.rgb(94, 163, 254));
                break;
        }
        try {
            Application app = (Application) getApplication();
            // A null cache sends a request and leaves the list empty. The handler runs this method
            // again once the reply is stored.
            if (app.getDeviceArray() != null) {
                for (int i = 0; i < app.getDeviceArray().length(); i++) {
                    JSONObject dev = app.getDeviceArray().getJSONObject(i);
                    int status;
                    // Status may be "N" or "N-text". For example, "2-Parked" gives status 2 from
                    // the part before the first dash.
                    if (dev.getString("status").indexOf("-") >= 0) {
                        status = Integer.parseInt(dev.getString("status")
                                .split("-")[0]);
                    } else {
                        status = dev.getInt("status");
                    }
                    switch (type) {
                        case 0:
                            devices.add(dev);
                            break;
                        case 1:
                            // Online means status 1 or 2. Every other code, including 0, 3, 4 and
                            // unknown ones, counts as offline.
                            if (status == 1 || status == 2) {
                                devices.add(dev);
                            }
                            break;
                        case 2:
                            if (!(status == 1 || status == 2)) {
                                devices.add(dev);
                            }
                            break;
                    }
                }
            } else {
                requestDeviceList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Refreshes the rows even when the cache is null, so the cleared list shows as empty.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so the highlight follows any change to AppConfig's device id made while
        // away, for example after a search.
        adapter.notifyDataSetChanged();
    }

    /**
     * ListView的适配器类（实现View和Data的适配效果）
     */
    private class DeviceAdapter extends BaseAdapter {

        /**
         * Context used only to inflate row layouts.
         */
        private Context context;

        public DeviceAdapter(Context ctx) {
            context = ctx;
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int position) {
            // Returns the position, not the device. Callers get data from devices directly.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            // Reuses a recycled row when the ListView offers one. Background and colours are set
            // on every call, so no earlier row's look is left behind.
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(context).inflate(
                        R.layout.listrow, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }
            try {
                // The device currently stored in AppConfig gets an orange row, and all others get
                // white.
                if ((devices.get(position)).getInt("id") == AppConfig.getInstance(DeviceList.this)
                        .getDeviceId()) {
                    layout.setBackgroundColor(Color.rgb(255, 117, 0));
                } else {
                    layout.setBackgroundColor(Color.WHITE);
                }

                ((TextView) layout.findViewById(R.id.deviceDetail)).setText(
                        (devices.get(position)).getString("name"));
                TextView statusView = (TextView) layout
                        .findViewById(R.id.deviceDetail2);
                String statusText = "";
                int status;
                // "1-Moving" gives status 1 and suffix "Moving". The text then becomes the online
                // string, a space and "Moving". A plain number gives no suffix.
                if ((devices.get(position)).getString("status").indexOf("-") >= 0) {
                    String[] parts = (devices.get(position)).getString("status")
                            .split("-");
                    status = Integer.parseInt(parts[0]);
                    if (parts.length > 1) {
                        statusText = parts[1];
                    }
                } else {
                    status = (devices.get(position)).getInt("status");
                }
                // A code outside 0 to 4 shows only the suffix, or nothing when there is none.
                switch (status) {
                    case 0:
                        statusText = getResources().getString(R.string.device_offline)
                                + " " + statusText;
                        break;
                    case 1:
                        statusText = getResources().getString(R.string.device_online)
                                + " " + statusText;
                        break;
                    case 2:
                        statusText = getResources().getString(R.string.device_sleep)
                                + " " + statusText;
                        break;
                    case 3:
                        statusText = getResources().getString(R.string.device_stop)
                                + " " + statusText;
                        break;
                    case 4:
                        statusText = getResources().getString(R.string.device_expire)
                                + " " + statusText;
                        break;
                }
                statusView.setText(statusText);
                // Same online rule as filterDevices: 1 and 2 are green, everything else is gray.
                if (status == 1 || status == 2) {
                    ((TextView) layout.findViewById(R.id.deviceDetail))
                            .setTextColor(Color.GREEN);
                    ((TextView) layout.findViewById(R.id.deviceDetail2))
                            .setTextColor(Color.GREEN);
                } else {
                    ((TextView) layout.findViewById(R.id.deviceDetail))
                            .setTextColor(Color.GRAY);
                    ((TextView) layout.findViewById(R.id.deviceDetail2))
                            .setTextColor(Color.GRAY);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return layout;
        }
    }

    @Override
    public void onResponse(String url, int code, String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            int state = jObj.getInt("state");
            // Only state 0 updates the cache. The raw response is passed along with the parsed
            // array, and the refilter goes through the handler.
            if (state == 0) {
                Application app = (Application) getApplication();
                app.setDeviceArray(jObj.getJSONArray("arr"), response);
                messageHandler.sendEmptyMessage(0);
            } else {
                // On failure the cache and the list stay as they were.
                Toast.makeText(this, R.string.toast_error, 3000).show();
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public void onClick(View v) {
        // Tabs are matched by object identity with the stored buttons. Any other view routed here
        // does nothing.
        if (v == allTab) {
            filterDevices(0);
        } else if (v == onlineTab) {
            filterDevices(1);
        } else if (v == offlineTab) {
            filterDevices(2);
        }
    }

}
