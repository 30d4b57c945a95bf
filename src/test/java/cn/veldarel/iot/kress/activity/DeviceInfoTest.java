/*
 * Robolectric tests of the device detail screen, run against a FakeServer that answers
 * GetDeviceDetail and UpdateDeviceKN. Each test writes the user type and device id 3 into the
 * AppConfig preferences, builds DeviceInfo and waits for the detail reply. It then checks labels,
 * editors, icon buttons, toasts and the JSON bodies the screen posted. The detail reply carries
 * state 0, icon 4 and "<key> value" for every key in KEYS, so each field's expected text is its
 * key plus " value".
 */
package cn.veldarel.iot.kress.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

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
public class DeviceInfoTest {

    /**
     * These are the detail fields the reply fills, and the tests expect to find these strings on
     * screen or in the update post.
     */
    static final String[] KEYS = {"name", "sn", "hireExpireTime", "type", "phone", "userName", "cellPhone",
            "iccid", "knAddress", "knEmail", "knKeModel", "knKeNumber", "knDatePurchased", "knUName",
            "knUAddress", "knUPhone"};

    /**
     * This is the same preferences file AppConfig reads, so values written here are what the
     * screen sees.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    private FakeServer server;
    private DeviceInfo activity;

    @Before
    public void startServer() throws Exception {
        server = new FakeServer();
        JSONObject detail = new JSONObject().put("state", 0).put("icon", 4);
        for (String key : KEYS) {
            detail.put(key, key + " value");
        }
        // Registered before any activity starts, since DeviceInfo posts its request during setup.
        server.replies.put("GetDeviceDetail", detail.toString());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open(int userType) throws Exception {
        // commit writes synchronously, so the values are stored before the activity reads them.
        prefs.edit().putInt("userType", userType).putInt("deviceId", 3).commit();
        activity = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        // The SN label fills on success and a toast appears on failure, so waiting for either lets
        // one helper serve both outcomes.
        FakeServer.await(() -> text(R.id.lblSN).length() > 0 || ShadowToast.getLatestToast() != null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void save() {
        activity.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void openingPostsTheDetailRequestAndFillsTheScreen() throws Exception {
        open(1);
        JSONObject post = server.lastPost("GetDeviceDetail");
        assertEquals(3, post.getInt("DeviceID"));
        // TimeZones is expected to be the UTC offset in minutes, computed as AppConfig does, for
        // example 120 for UTC+2.
        assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000,
                post.getInt("TimeZones"));
        assertEquals("name value", text(R.id.lblDeviceName));
        assertEquals("hireExpireTime value", text(R.id.lblHireExpireTime));
        assertEquals("knUPhone value", text(R.id.lblKnUPhone));
        assertEquals("phone value", text(R.id.txtPhone));
        assertEquals("knEmail value", text(R.id.txtKnEmail));
        assertEquals(View.GONE, shown(R.id.txtDeviceName));
        RadioGroup icons = activity.findViewById(R.id.iconGroup);
        // The reply's icon 4 is expected to check the blue truck button, and the icon buttons stay
        // disabled until editing starts.
        assertEquals(R.id.iconTruckBlue, icons.getCheckedRadioButtonId());
        assertFalse(activity.findViewById(R.id.iconCarRed).isEnabled());
    }

    @Test
    public void aFailedDetailShowsAnErrorAndAnEmptyIccidCopiesNothing() throws Exception {
        server.replies.put("GetDeviceDetail", "{\"state\":1}");
        open(1);
        // A reply with state 1 counts as a failed detail.
        assertEquals(activity.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.lblICCID).performClick();
        // The toast count staying at 1 shows that the tap on the empty ICCID added no copy toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }

    @Test
    public void tappingTheIccidCopiesIt() throws Exception {
        open(1);
        activity.findViewById(R.id.lblICCID).performClick();
        assertEquals("iccid value",
                activity.getSystemService(ClipboardManager.class).getText().toString());
        assertEquals(activity.getString(R.string.toast_copy_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyUserTypeTwoEditsThePhoneAndModel() throws Exception {
        open(1);
        // With user type 1, this save press switches the screen into edit mode.
        save();
        assertEquals(View.VISIBLE, shown(R.id.txtDeviceName));
        assertEquals(View.VISIBLE, shown(R.id.txtKnUPhone));
        // Type 1 can edit the name and the owner phone, but the phone number and the model stay as
        // labels.
        assertEquals(View.GONE, shown(R.id.txtPhone));
        assertEquals(View.VISIBLE, shown(R.id.lblKnKeModel));
        assertTrue(activity.findViewById(R.id.iconCarRed).isEnabled());
    }

    @Test
    public void savingPostsEveryFieldAndOnlyA2005ReplyLeavesEditMode() throws Exception {
        open(2);
        save();
        // Type 2 hides the phone label in favour of its editor and can also edit the purchase
        // date.
        assertEquals(View.GONE, shown(R.id.lblPhone));
        assertEquals(View.VISIBLE, shown(R.id.txtKnDatePurchased));
        ((EditText) activity.findViewById(R.id.txtDeviceName)).setText("  New name ");
        ((EditText) activity.findViewById(R.id.txtPhone)).setText("555");
        ((RadioGroup) activity.findViewById(R.id.iconGroup)).check(R.id.iconCarRed);

        // A reply with state 1 is expected to show toast_update_fail and keep the editors open.
        server.replies.put("UpdateDeviceKN", "{\"state\":1}");
        save();
        // No toast has appeared in this test yet, so the first one marks the reply's arrival.
        FakeServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_update_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown(R.id.txtDeviceName));
        JSONObject post = server.lastPost("UpdateDeviceKN");
        // The update body has 14 keys. The name is posted trimmed, so "  New name " becomes "New
        // name", and iconCarRed is posted as Icon 2.
        assertEquals(14, post.length());
        assertEquals(3, post.getInt("DeviceID"));
        assertEquals("New name", post.getString("DeviceName"));
        assertEquals("555", post.getString("PhoneNumbe"));
        assertEquals(2, post.getInt("Icon"));
        // A field left untouched is posted with the value the detail reply loaded.
        assertEquals("knUAddress value", post.getString("KnUAddress"));

        server.replies.put("UpdateDeviceKN", "{\"state\":2005}");
        save();
        // The failure toast is still the latest one, so the wait counts toasts to see the second
        // reply.
        FakeServer.await(() -> ShadowToast.shownToastCount() == 2);
        // Despite its fail-second message, state 2005 is expected to close edit mode, copy the
        // edits into the labels and store the icon in AppConfig.
        assertEquals(activity.getString(R.string.toast_update_fail_second), ShadowToast.getTextOfLatestToast());
        assertEquals("New name", text(R.id.lblDeviceName));
        assertEquals("555", text(R.id.lblPhone));
        assertEquals(View.VISIBLE, shown(R.id.lblPhone));
        assertEquals(View.GONE, shown(R.id.txtKnDatePurchased));
        assertFalse(activity.findViewById(R.id.iconCarRed).isEnabled());
        assertEquals(2, prefs.getInt("deviceIcon", 0));
    }
}
