/*
 * Lists the devices held in the Application's cache and narrows them by name as the user types,
 * rerunning search after every edit of the text box. The devices list and the adapter are filled
 * together in the same order, so a tapped row's position indexes the matching JSON object. A tap
 * copies that device's id, name, model, icon, model name and send command into AppConfig and
 * closes the screen.
 */
package cn.veldarel.iot.kress.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import core.AppConfig;

import cn.veldarel.iot.util.Application;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a cached device by name. Tapping a result makes that device current and closes the
 * screen, so the device list highlights it on resume.
 */
public class SearchDevice extends Activity {

    private List<JSONObject> devices = new LinkedList<JSONObject>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.searchdevice);

        // The adapter holds only names, while devices holds the full objects at the same
        // positions.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.searchList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A missing or mistyped key throws before finish, which leaves the screen open
                // with the setters before that key already stored.
                try {
                    JSONObject dev = devices.get(position);
                    AppConfig config = AppConfig.getInstance(SearchDevice.this);
                    config.setDeviceId(dev.getInt("id"));
                    config.setDeviceName(dev.getString("name"));
                    config.setDeviceModel(dev.getInt("model"));
                    config.setDeviceIcon(dev.getInt("icon"));
                    config.setModelName(dev.getString("modelName"));
                    config.setSendCommand(dev.getString("sendCommand"));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ((EditText) findViewById(R.id.searchText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        // An empty needle is contained in every name, so the screen opens with the whole cache
        // listed.
        search("");
    }

    /** Keeps the cached devices whose name holds the text, case ignored. */
    private void search(String text) {
        // Both lists are cleared together so that their positions stay aligned.
        devices.clear();
        adapter.clear();
        // Lowercasing both sides with Locale.ROOT makes the match locale-independent: typing "ALP"
        // finds "Alpha", and "eta" finds both "Beta" and "Zeta".
        String needle = text.toLowerCase(Locale.ROOT);
        JSONArray all = ((Application) getApplication()).getDeviceArray();
        try {
            // A null cache, as before any list reply, leaves the results empty.
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject dev = all.getJSONObject(i);
                String name = dev.getString("name");
                if (name.toLowerCase(Locale.ROOT).contains(needle)) {
                    devices.add(dev);
                    adapter.add(name);
                }
            }
        } catch (JSONException e) {
            // A bad entry stops the scan, and the rows matched before it stay listed.
            e.printStackTrace();
        }
    }
}
