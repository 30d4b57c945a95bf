/*
 * Robolectric tests of the device list screen, and of SearchDevice opened from it, against a
 * FakeServer whose GetDeviceList reply holds six devices. Setup stores user id 7 and current
 * device id 2, starts DeviceList and waits until all six rows are drawn, so each test begins from
 * a filled list. The tests check the posted request, each row's status text and colours, tab
 * filtering, refresh, row taps that make a device current, and the search screen's name filter
 * over the same devices.
 */
package cn.veldarel.iot.kress.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import core.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Statuses come in both shapes the list must read, a bare number and a "code-text" string, and
     * "9-odd" has a code outside the known set.
     */
    static final String LIST = "{\"state\":0,\"arr\":["
            + device(1, "Alpha", "\"1-abc\"") + "," + device(2, "Beta", "0") + ","
            + device(3, "Gamma", "2") + "," + device(4, "Delta", "\"3-\"") + ","
            + device(5, "Epsilon", "4") + "," + device(6, "Zeta", "\"9-odd\"") + "]}";

    private FakeServer server;
    private DeviceList activity;
    private ListView list;

    /**
     * status is inserted raw, so callers add quotes for a string status. model is 10 + id, so
     * Alpha's model is 11.
     */
    static String device(int id, String name, String status) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"model\":" + (10 + id) + ",\"icon\":1,"
                + "\"modelName\":\"M" + id + "\",\"sendCommand\":\"cmd" + id + "\",\"status\":" + status + "}";
    }

    @Before
    public void openWithNoCache() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
                .putInt("userId", 7).putInt("deviceId", 2).commit();
        server = new FakeServer();
        server.replies.put("GetDeviceList", LIST);
        activity = Robolectric.buildActivity(DeviceList.class).setup().get();
        list = activity.findViewById(R.id.deviceList);
        // The reply arrives on the request thread, so the main looper is run until the adapter
        // holds all six rows.
        FakeServer.await(() -> list.getAdapter().getCount() == 6);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String rowText(int position, int id) {
        // Each call builds a fresh row from the adapter, apart from the list's own views.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void openingPostsTheListRequestAndDrawsEachStatus() throws Exception {
        JSONObject post = server.lastPost("GetDeviceList");
        assertEquals(7, post.getInt("ID"));
        assertEquals(1, post.getInt("PageNo"));
        assertEquals(10000, post.getInt("PageCount"));
        assertEquals(0, post.getInt("TypeID"));
        assertTrue(post.getBoolean("IsAll"));
        assertEquals("en", post.getString("Language"));

        // A known code gives its word followed by the string's text: "1-abc" gives "Online abc"
        // and a bare 0 gives "Offline ". The unknown code 9 gives only "odd". Codes 1 and 2 are
        // green and the rest are gray.
        String[] words = {"Online abc", "Offline ", "Sleeping ", "Stopped ", "Expired ", "odd"};
        int[] colours = {Color.GREEN, Color.GRAY, Color.GREEN, Color.GRAY, Color.GRAY, Color.GRAY};
        for (int i = 0; i < 6; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Only row 1, Beta with id 2, is expected to have the current device's orange
            // background.
            assertEquals(i == 1 ? Color.rgb(255, 117, 0) : Color.WHITE,
                    ((ColorDrawable) row.getBackground()).getColor());
            TextView status = row.findViewById(R.id.deviceDetail2);
            assertEquals(words[i], status.getText().toString());
            assertEquals(colours[i], status.getCurrentTextColor());
        }
        assertEquals("Alpha", rowText(0, R.id.deviceDetail));
    }

    @Test
    public void tabsFilterOnlineAndOfflineRows() {
        activity.findViewById(R.id.tabOn).performClick();
        // The online tab keeps codes 1 and 2, which are Alpha and Gamma. The offline tab keeps the
        // other four, ending with Zeta.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Gamma", rowText(1, R.id.deviceDetail));
        activity.findViewById(R.id.tabOff).performClick();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Zeta", rowText(3, R.id.deviceDetail));
        activity.findViewById(R.id.tabAll).performClick();
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void refreshKeepsTheTabAndAFailedReplyKeepsTheRows() throws Exception {
        activity.findViewById(R.id.tabOn).performClick();
        // The refresh reply has one online device, and because the online tab stays active it
        // shows as the single row.
        server.replies.put("GetDeviceList", "{\"state\":0,\"arr\":[" + device(8, "Eta", "1") + "]}");
        activity.findViewById(R.id.refreshButton).performClick();
        FakeServer.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Eta", rowText(0, R.id.deviceDetail));

        server.replies.put("GetDeviceList", "{\"state\":3}");
        activity.findViewById(R.id.refreshButton).performClick();
        FakeServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
        // A state 3 reply shows toast_error and leaves Eta listed. The three posts are the opening
        // request and two refreshes.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(3, server.posts.size());
    }

    @Test
    public void tappingARowMakesItCurrentAndCloses() {
        activity.findViewById(R.id.tabOff).performClick();
        // The offline rows are Beta, Delta, Epsilon and Zeta, so position 2 is Epsilon, which has
        // id 5 and model name "M5".
        shadowOf(list).performItemClick(2);
        assertEquals(5, AppConfig.getInstance(activity).getDeviceId());
        assertEquals("M5", activity.getSharedPreferences("AppConfig", Context.MODE_PRIVATE)
                .getString("modelName", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCloses() {
        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchOpensSearchDeviceWhichNarrowsByNameAndPicks() {
        activity.findViewById(R.id.searchButton).performClick();
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        SearchDevice search = Robolectric.buildActivity(SearchDevice.class, started).setup().get();
        ListView results = search.findViewById(R.id.searchList);
        // SearchDevice is expected to list all six devices that the list reply left in the cache.
        assertEquals(6, results.getAdapter().getCount());
        android.widget.EditText text = search.findViewById(R.id.searchText);
        text.setText("ALP");
        assertEquals(1, results.getAdapter().getCount());
        text.setText("eta");
        assertEquals(2, results.getAdapter().getCount());
        text.setText("nothing");
        assertEquals(0, results.getAdapter().getCount());
        text.setText("ta");
        // "ta" matches Beta, Delta and Zeta, so position 2 picks Zeta, which has id 6.
        shadowOf(results).performItemClick(2);
        assertEquals(6, AppConfig.getInstance(search).getDeviceId());
        assertTrue(search.isFinishing());
    }
}
