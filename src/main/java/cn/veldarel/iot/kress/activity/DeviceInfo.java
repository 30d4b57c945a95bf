/*
 * Shows one device's details, fetched from the server for the device id held in AppConfig, and
 * lets the user edit and send them back. onCreate wires the views, hides every edit field and
 * sends a GetDeviceDetail request. onResponse fills each label and its matching edit field from
 * the reply. The save button has two roles, switched by the editing flag: the first tap swaps
 * labels for edit fields and unlocks the icon choices, and later taps send an UpdateDeviceKN
 * request. Only a reply with state 2005 copies the edited text back into the labels and returns
 * the screen to read-only mode.
 */
package cn.veldarel.iot.kress.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import core.AppConfig;
import core.ApiRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆信息Activity
 */
public class DeviceInfo extends Activity implements ApiRequest.ResponseListener {

    /**
     * Read-only labels that show the device values while the screen is not in edit mode.
     */
    TextView nameText, phoneText, userNameText, cellPhoneText, iccidText, snText, hireExpireText, typeText;

    /**
     * Edit fields that pair with the labels. Each is filled with the same reply key as its label,
     * and each one's text is sent on update, even when it stays hidden.
     */
    EditText nameEdit, phoneEdit, userNameEdit, cellPhoneEdit,
            knKeModelEdit, knKeNumberEdit, knDatePurchasedEdit, knUNameEdit, knUAddressEdit, knUPhoneEdit,
            knAddressEdit, knEmailEdit;

    /**
     * Labels for the kn* values, each paired with the edit field of the same suffix.
     */
    TextView knAddressText, knEmailText, knKeModelText, knKeNumberText, knDatePurchasedText,
            knUNameText, knUAddressText, knUPhoneText;

    /**
     * Radio group of the five icon choices. It is only enabled while editing.
     */
    RadioGroup iconGroup;

    /**
     * Icon code from 1 to 5 (blue car, red car, black car, blue truck, red truck). It is sent as
     * "Icon" and stored in AppConfig after a 2005 update reply.
     */
    private int iconType;

    /**
     * False until the first save tap. While it is true, a save tap sends the update instead of
     * entering edit mode.
     */
    private boolean editing;

    /**
     * Toggles the group and each of its five buttons one by one, because disabling a ViewGroup
     * alone leaves its child radio buttons clickable.
     */
    private void setEditable(boolean enabled) {
        iconGroup.setEnabled(enabled);
        findViewById(R.id.iconCarBlue).setEnabled(enabled);
        findViewById(R.id.iconCarRed).setEnabled(enabled);
        findViewById(R.id.iconCarBlack).setEnabled(enabled);
        findViewById(R.id.iconTruckBlue).setEnabled(enabled);
        findViewById(R.id.iconTruckRed).setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.deviceinfo);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        nameText = (TextView) findViewById(R.id.lblDeviceName);
        phoneText = (TextView) findViewById(R.id.lblPhone);
        userNameText = (TextView) findViewById(R.id.lblUserName);
        cellPhoneText = (TextView) findViewById(R.id.lblCellPhone);
        iccidText = (TextView) findViewById(R.id.lblICCID);
        // Tapping the ICCID label copies its text to the clipboard. An empty label does nothing,
        // so no empty copy or toast happens before the details load.
        iccidText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (DeviceInfo.this.iccidText.getText().toString().length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(DeviceInfo.this.iccidText.getText().toString());
                    Toast.makeText(
                            DeviceInfo.this,
                            R.string.toast_copy_to_clipboard,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        snText = (TextView) findViewById(R.id.lblSN);
        hireExpireText = (TextView) findViewById(R.id.lblHireExpireTime);
        typeText = (TextView) findViewById(R.id.lblType);
        nameEdit = (EditText) findViewById(R.id.txtDeviceName);
        phoneEdit = (EditText) findViewById(R.id.txtPhone);
        userNameEdit = (EditText) findViewById(R.id.txtUserName);
        cellPhoneEdit = (EditText) findViewById(R.id.txtCellPhone);

        knAddressText = (TextView) findViewById(R.id.lblKnAddress);
        knAddressEdit = (EditText) findViewById(R.id.txtKnAddress);

        knEmailText = (TextView) findViewById(R.id.lblKnEmail);
        knEmailEdit = (EditText) findViewById(R.id.txtKnEmail);

        knKeModelText = (TextView) findViewById(R.id.lblKnKeModel);
        knKeModelEdit = (EditText) findViewById(R.id.txtKnKeModel);

        knKeNumberText = (TextView) findViewById(R.id.lblKnKeNumber);
        knKeNumberEdit = (EditText) findViewById(R.id.txtKnKeNumber);
        knDatePurchasedText = (TextView) findViewById(R.id.lblKnDatePurchased);
        knDatePurchasedEdit = (EditText) findViewById(R.id.txtKnDatePurchased);
        knUNameText = (TextView) findViewById(R.id.lblKnUName);
        knUNameEdit = (EditText) findViewById(R.id.txtKnUName);
        knUAddressText = (TextView) findViewById(R.id.lblKnUAddress);
        knUAddressEdit = (EditText) findViewById(R.id.txtKnUAddress);
        knUPhoneText = (TextView) findViewById(R.id.lblKnUPhone);
        knUPhoneEdit = (EditText) findViewById(R.id.txtKnUPhone);

        iconGroup = (RadioGroup) findViewById(R.id.iconGroup);
        // Turns the checked radio id into iconType. An id that is not listed leaves the previous
        // code unchanged.
        iconGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.iconCarBlue:
                        iconType = 1;
                        break;
                    case R.id.iconCarRed:
                        iconType = 2;
                        break;
                    case R.id.iconCarBlack:
                        iconType = 3;
                        break;
                    case R.id.iconTruckBlue:
                        iconType = 4;
                        break;
                    case R.id.iconTruckRed:
                        iconType = 5;
                        break;
                }
            }
        });

        // Icon choices start locked and unlock only on the first save tap.
        setEditable(false);
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // First tap: only the label and edit visibility changes. Nothing is sent yet.
                if (!DeviceInfo.this.editing) {
                    DeviceInfo.this.nameText.setVisibility(View.GONE);
                    DeviceInfo.this.nameEdit.setVisibility(View.VISIBLE);
                    DeviceInfo.this.userNameText.setVisibility(View.GONE);
                    DeviceInfo.this.userNameEdit.setVisibility(View.VISIBLE);
                    DeviceInfo.this.cellPhoneText.setVisibility(View.GONE);
                    DeviceInfo.this.cellPhoneEdit.setVisibility(View.VISIBLE);

                    DeviceInfo.this.knAddressText.setVisibility(View.GONE);
                    DeviceInfo.this.knAddressEdit.setVisibility(View.VISIBLE);
                    DeviceInfo.this.knEmailText.setVisibility(View.GONE);
                    DeviceInfo.this.knEmailEdit.setVisibility(View.VISIBLE);

                    DeviceInfo.this.knUNameText.setVisibility(View.GONE);
                    DeviceInfo.this.knUNameEdit.setVisibility(View.VISIBLE);
                    DeviceInfo.this.knUAddressText.setVisibility(View.GONE);
                    DeviceInfo.this.knUAddressEdit.setVisibility(View.VISIBLE);
                    DeviceInfo.this.knUPhoneText.setVisibility(View.GONE);
                    DeviceInfo.this.knUPhoneEdit.setVisibility(View.VISIBLE);

                    // Only user type 2 may also edit phone, model, number and purchase date. For
                    // other users these edit fields stay hidden, but they still hold the loaded
                    // values, which are sent unchanged.
                    if (AppConfig.getInstance(DeviceInfo.this).getUserType() == 2) {
                        DeviceInfo.this.phoneText.setVisibility(View.GONE);
                        DeviceInfo.this.phoneEdit.setVisibility(View.VISIBLE);

                        DeviceInfo.this.knKeModelText.setVisibility(View.GONE);
                        DeviceInfo.this.knKeModelEdit.setVisibility(View.VISIBLE);
                        DeviceInfo.this.knKeNumberText.setVisibility(View.GONE);
                        DeviceInfo.this.knKeNumberEdit.setVisibility(View.VISIBLE);
                        DeviceInfo.this.knDatePurchasedText.setVisibility(View.GONE);
                        DeviceInfo.this.knDatePurchasedEdit.setVisibility(View.VISIBLE);
                    }
                    setEditable(true);
                    // Makes the next tap take the send branch. The button image changes to a
                    // confirm icon to match.
                    DeviceInfo.this.editing = true;
                    ((ImageButton) findViewById(R.id.saveButton)).setImageResource(R.drawable.bt_confirm);
                } else {

                    // Update request, built with code 1, which onResponse treats as the update
                    // reply. editing stays true until a 2005 reply, so tapping again before that
                    // sends the update again.
                    ApiRequest request = new ApiRequest(DeviceInfo.this,
                            1,
                            (String) getResources().getText(R.string.urlPrefix),
                            "UpdateDeviceKN");
                    // Every text value is trimmed before sending. An empty field is sent as an
                    // empty string, not left out.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("DeviceID", AppConfig.getInstance(DeviceInfo.this).getDeviceId());
                    params.put("DeviceName", DeviceInfo.this.nameEdit.getText().toString().trim());
                    params.put("PhoneNumbe", DeviceInfo.this.phoneEdit.getText().toString().trim());
                    params.put("CarUserName", DeviceInfo.this.userNameEdit.getText().toString().trim());
                    params.put("CellPhone", DeviceInfo.this.cellPhoneEdit.getText().toString().trim());
                    // Sends the icon as an int, either the one loaded from the server or the one
                    // last picked.
                    params.put("Icon", DeviceInfo.this.iconType);
                    params.put("KnAddress", DeviceInfo.this.knAddressEdit.getText().toString().trim());
                    params.put("KnEmail", DeviceInfo.this.knEmailEdit.getText().toString().trim());
                    params.put("KnKeModel", DeviceInfo.this.knKeModelEdit.getText().toString().trim());
                    params.put("KnKeNumber", DeviceInfo.this.knKeNumberEdit.getText().toString().trim());
                    params.put("KnDatePurchased", DeviceInfo.this.knDatePurchasedEdit.getText().toString().trim());
                    params.put("KnUName", DeviceInfo.this.knUNameEdit.getText().toString().trim());
                    params.put("KnUAddress", DeviceInfo.this.knUAddressEdit.getText().toString().trim());
                    params.put("KnUPhone", DeviceInfo.this.knUPhoneEdit.getText().toString().trim());
                    request.setResponseListener(DeviceInfo.this);
                    request.send(params);

                }
            }
        });

        // The screen starts read-only: only the labels are visible.
        nameEdit.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
        userNameEdit.setVisibility(View.GONE);
        cellPhoneEdit.setVisibility(View.GONE);

        knAddressEdit.setVisibility(View.GONE);
        knEmailEdit.setVisibility(View.GONE);
        knKeModelEdit.setVisibility(View.GONE);
        knKeNumberEdit.setVisibility(View.GONE);
        knDatePurchasedEdit.setVisibility(View.GONE);
        knUNameEdit.setVisibility(View.GONE);
        knUAddressEdit.setVisibility(View.GONE);
        knUPhoneEdit.setVisibility(View.GONE);

        // Detail request, built with code 0, which onResponse uses to tell it apart from the
        // update reply. TimeZones comes from AppConfig so the server can format times such as the
        // hire expiry.
        ApiRequest request = new ApiRequest(this, 0,
                (String) getResources().getText(R.string.urlPrefix),
                "GetDeviceDetail");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppConfig.getInstance(this).getDeviceId());
        params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
        request.setResponseListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String url, int code, String response) {
        // Each getString or getInt throws JSONException on a missing key. That ends the method in
        // the catch below, so views filled before that key keep their new values and later ones
        // keep their old ones.
        try {
            JSONObject jObj = new JSONObject(response);
            int state = jObj.getInt("state");
            // Code 0 is the detail reply. Any other code is handled as the update reply.
            if (code == 0) {
                if (state == 0) {
                    // The label and the edit field get the same value, so editing starts from what
                    // the server sent.
                    nameText.setText(jObj.getString("name"));
                    snText.setText(jObj.getString("sn"));
                    hireExpireText.setText(jObj.getString("hireExpireTime"));
                    typeText.setText(jObj.getString("type"));

                    phoneText.setText(jObj.getString("phone"));
                    userNameText.setText(jObj.getString("userName"));
                    cellPhoneText.setText(jObj.getString("cellPhone"));
                    // ICCID and SN have no edit field and are never sent back.
                    iccidText.setText(jObj.getString("iccid"));

                    nameEdit.setText(jObj.getString("name"));
                    phoneEdit.setText(jObj.getString("phone"));
                    userNameEdit.setText(jObj.getString("userName"));
                    cellPhoneEdit.setText(jObj.getString("cellPhone"));

                    knAddressText.setText(jObj.getString("knAddress"));
                    knAddressEdit.setText(jObj.getString("knAddress"));
                    knEmailText.setText(jObj.getString("knEmail"));
                    knEmailEdit.setText(jObj.getString("knEmail"));
                    knKeModelText.setText(jObj.getString("knKeModel"));
                    knKeModelEdit.setText(jObj.getString("knKeModel"));
                    knKeNumberText.setText(jObj.getString("knKeNumber"));
                    knKeNumberEdit.setText(jObj.getString("knKeNumber"));
                    knDatePurchasedText.setText(jObj.getString("knDatePurchased"));
                    knDatePurchasedEdit.setText(jObj.getString("knDatePurchased"));
                    knUNameText.setText(jObj.getString("knUName"));
                    knUNameEdit.setText(jObj.getString("knUName"));
                    knUAddressText.setText(jObj.getString("knUAddress"));
                    knUAddressEdit.setText(jObj.getString("knUAddress"));
                    knUPhoneText.setText(jObj.getString("knUPhone"));
                    knUPhoneEdit.setText(jObj.getString("knUPhone"));

                    // Setting iconType here and then checking the button fires the change
                    // listener, which writes the same code again. A code outside 1 to 5 checks no
                    // button, but it is still kept and sent back unchanged unless the user picks
                    // an icon.
                    this.iconType = jObj.getInt("icon");
                    switch (this.iconType) {
                        case 1:
                            iconGroup.check(R.id.iconCarBlue);
                            break;
                        case 2:
                            iconGroup.check(R.id.iconCarRed);
                            break;
                        case 3:
                            iconGroup.check(R.id.iconCarBlack);
                            break;
                        case 4:
                            iconGroup.check(R.id.iconTruckBlue);
                            break;
                        case 5:
                            iconGroup.check(R.id.iconTruckRed);
                            break;
                    }
                } else {
                    // A detail reply with a non-zero state leaves all views empty. The only sign
                    // is this toast.
                    Toast.makeText(this, R.string.toast_error, Toast.LENGTH_LONG).show();
                }
            } else {
                // Update reply with state 2005: each trimmed edit value becomes its label's text,
                // and every pair goes back to showing the label. For example, typing " Van 2 " in
                // the name field shows "Van 2".
                if (state == 2005) {
                    nameText.setText(nameEdit.getText().toString().trim());
                    phoneText.setText(phoneEdit.getText().toString().trim());
                    userNameText.setText(userNameEdit.getText().toString().trim());
                    cellPhoneText.setText(cellPhoneEdit.getText().toString().trim());

                    nameText.setVisibility(View.VISIBLE);
                    phoneText.setVisibility(View.VISIBLE);
                    userNameText.setVisibility(View.VISIBLE);
                    cellPhoneText.setVisibility(View.VISIBLE);

                    nameEdit.setVisibility(View.GONE);
                    phoneEdit.setVisibility(View.GONE);
                    userNameEdit.setVisibility(View.GONE);
                    cellPhoneEdit.setVisibility(View.GONE);

                    knAddressText.setText(knAddressEdit.getText().toString().trim());
                    knEmailText.setText(knEmailEdit.getText().toString().trim());
                    knKeModelText.setText(knKeModelEdit.getText().toString().trim());
                    knKeNumberText.setText(knKeNumberEdit.getText().toString().trim());
                    knDatePurchasedText.setText(knDatePurchasedEdit.getText().toString().trim());
                    knUNameText.setText(knUNameEdit.getText().toString().trim());
                    knUAddressText.setText(knUAddressEdit.getText().toString().trim());
                    knUPhoneText.setText(knUPhoneEdit.getText().toString().trim());

                    knAddressText.setVisibility(View.VISIBLE);
                    knAddressEdit.setVisibility(View.GONE);
                    knEmailText.setVisibility(View.VISIBLE);
                    knEmailEdit.setVisibility(View.GONE);
                    knKeModelText.setVisibility(View.VISIBLE);
                    knKeModelEdit.setVisibility(View.GONE);
                    knKeNumberText.setVisibility(View.VISIBLE);
                    knKeNumberEdit.setVisibility(View.GONE);
                    knDatePurchasedText.setVisibility(View.VISIBLE);
                    knDatePurchasedEdit.setVisibility(View.GONE);
                    knUNameText.setVisibility(View.VISIBLE);
                    knUNameEdit.setVisibility(View.GONE);
                    knUAddressText.setVisibility(View.VISIBLE);
                    knUAddressEdit.setVisibility(View.GONE);
                    knUPhoneText.setVisibility(View.VISIBLE);
                    knUPhoneEdit.setVisibility(View.GONE);

                    // The save button goes back to the edit icon and editing is cleared, so the
                    // next tap enters edit mode again rather than sending.
                    Toast.makeText(this, R.string.toast_update_fail_second, 3000).show();
                    ((ImageButton) findViewById(R.id.saveButton)).setImageResource(R.drawable.bt_edit);
                    editing = false;
                    setEditable(false);
                    // Stores the icon code just sent, so AppConfig's device icon matches what this
                    // screen shows.
                    AppConfig.getInstance(this).setDeviceIcon(iconType);
                } else {
                    // Any other update state leaves the screen in edit mode with the user's input
                    // intact, so the next save tap sends it again.
                    Toast.makeText(this, R.string.toast_update_fail, 3000).show();
                }

            }

        } catch (JSONException je) {
            // A malformed or incomplete reply is only logged. The user sees no message.
            je.printStackTrace();
        }
    }
}
