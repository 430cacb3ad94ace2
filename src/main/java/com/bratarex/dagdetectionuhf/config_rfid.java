/*
 * Activity that edits RFID reader settings, which arrive and are returned as a JSON string under
 * the "Settings_value" extra. onCreate decodes the five values into int fields, replaces
 * out-of-range ones, shows them in the radio buttons, seek bar and text views, and only then
 * attaches listeners. The seek-bar and radio-group listeners keep the fields in step as the user
 * edits. OK serialises the fields back to JSON with RFID_RESULT_NEW_VALUE, while cancel and the up
 * arrow return their own codes with no data.
 */
package com.bratarex.dagdetectionuhf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class config_rfid extends Activity {

    // Global values
    public static final int PWR_MODE_LONG_RANGE = 0;
    public static final int PWR_MODE_SHORT_RANGE = 1;
    /**
     * The default strings are parsed with Integer.valueOf wherever they are used; the two power
     * defaults, 16 and 26, also serve as the lower and upper bounds of the accepted power range.
     */
    public static final String POWER_MODE_DEFAULT = "0";
    public static final String LONG_RANGE_PWR_DEFAULT = "26";
    public static final String SHORT_RANGE_PWR_DEFAULT = "16";

    /**
     * Read-mode codes match the rfid_read_mode JSON value and choose which radio button onCreate
     * checks.
     */
    public static final int RFID_READ_WITH_DURATION = 0;
    public static final int RFID_READ_ENDLESS = 1;
    public static final int RFID_READ_ONE_SHOT = 2;
    public static final String RFID_READ_MODE_DEFAULT = "0";
    public static final String RFID_READ_DURATION_DEFAULT = "5";

    /**
     * Result codes are positive, so they differ from the platform's RESULT_OK (-1) and
     * RESULT_CANCELED (0); the caller has to compare against these constants.
     */
    public static final int RFID_RESULT_BACKWARD = 1;
    public static final int RFID_RESULT_CANCEL = 2;
    public static final int RFID_RESULT_NEW_VALUE = 3;

    // Widgets
    private RadioButton rblr;
    private RadioButton rbsr;
    private SeekBar sbPwr;
    private Button mRecord;
    private Button mCancel;
    private RadioGroup rgPwr;
    private TextView mTxtPwr;
    private TextView mTxtDuration;
    private RadioGroup rgModeRfid;
    private RadioButton rbDuration;
    private RadioButton rbEndless;
    private RadioButton rbOneshot;

    // local values
    private int nPwrmode;
    /**
     * These int fields start at 0, are filled from the JSON, are changed by the listeners, and are
     * read back when OK is pressed.
     */
    private int nSRPwr;
    private int nLRPwr;
    private int nRFIDReadMode;
    private int nRFIDReadDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create Activity
        setContentView(R.layout.activity_config_rfid);
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.title_rfid);

        Intent intent = getIntent();
        // getExtras() is used without a check, so the caller must always supply the extras bundle.
        String value = intent.getExtras().getString("Settings_value");

        // Decode json
        JSONObject jsonobject;

        // getInt accepts numbers or numeric strings but throws on a missing or non-numeric key.
        // The catch only logs it, so fields after the failing key stay 0, and the range checks and
        // switch defaults below repair them.
        try {
            jsonobject = new JSONObject(value);
            nSRPwr = jsonobject.getInt("short_range_pwr");
            nLRPwr = jsonobject.getInt("long_range_pwr");
            nPwrmode = jsonobject.getInt("pwr_mode");
            nRFIDReadMode = jsonobject.getInt("rfid_read_mode");
            nRFIDReadDuration = jsonobject.getInt("rfid_read_duration");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Wigdets items
        rgPwr = (RadioGroup) findViewById(R.id.rg_pwr);
        rblr = (RadioButton) findViewById(R.id.rb_lr_pwr);
        rbsr = (RadioButton) findViewById(R.id.rb_sr_pwr);
        mTxtPwr = (TextView) findViewById(R.id.txt_pwr);
        sbPwr = (SeekBar) findViewById(R.id.sb_pwr);

        // Check values for Pwr
        if ((nSRPwr < Integer.valueOf(SHORT_RANGE_PWR_DEFAULT)) || (nSRPwr > Integer.valueOf(LONG_RANGE_PWR_DEFAULT))) {
            nSRPwr = Integer.valueOf(SHORT_RANGE_PWR_DEFAULT);
        }
        if ((nLRPwr < Integer.valueOf(SHORT_RANGE_PWR_DEFAULT)) || (nLRPwr > Integer.valueOf(LONG_RANGE_PWR_DEFAULT))) {
            nLRPwr = Integer.valueOf(LONG_RANGE_PWR_DEFAULT);
        }

        // Power mode
        switch (nPwrmode) {
            case PWR_MODE_LONG_RANGE:
                rblr.setChecked(true);
                rbsr.setChecked(false);
                sbPwr.setProgress(nLRPwr);
                DisplayPwr(nLRPwr);
                break;
            case PWR_MODE_SHORT_RANGE:
                rblr.setChecked(false);
                rbsr.setChecked(true);
                sbPwr.setProgress(nSRPwr);
                DisplayPwr(nSRPwr);
                break;
            default:
                rblr.setChecked(true);
                rbsr.setChecked(false);
                nSRPwr = Integer.valueOf(SHORT_RANGE_PWR_DEFAULT);
                nLRPwr = Integer.valueOf(LONG_RANGE_PWR_DEFAULT);
                nPwrmode = PWR_MODE_LONG_RANGE;
                sbPwr.setProgress(nLRPwr);
                DisplayPwr(nLRPwr);
                break;
        }
        // Both radio groups share this listener, which dispatches on the checked button id.
        rgPwr.setOnCheckedChangeListener(CheckedChanchedListener);
        sbPwr.setOnSeekBarChangeListener(SeekChangedlistener);

        // Read mode
        rgModeRfid = (RadioGroup) findViewById(R.id.rg_mode_read_rfid);
        rbDuration = (RadioButton) findViewById(R.id.rb_read_with_duration);
        rbEndless = (RadioButton) findViewById(R.id.rb_read_endless);
        rbOneshot = (RadioButton) findViewById(R.id.rb_read_oneshot);
        mTxtDuration = (TextView) findViewById(R.id.txt_duree_rfid);

        // A duration outside 0..999 falls back to 5; for example, -1 or 1000 is shown as 5.
        if ((nRFIDReadDuration < 0) || (nRFIDReadDuration > 999)) {
            nRFIDReadDuration = Integer.valueOf(RFID_READ_DURATION_DEFAULT);
        }
        DisplayReadRFIDDuration(nRFIDReadDuration);

        // The duration field is disabled only in endless mode. An unknown mode checks the duration
        // button but leaves nRFIDReadMode unchanged, so OK writes that value back unless the user
        // picks a mode.
        switch (nRFIDReadMode) {
            case (RFID_READ_WITH_DURATION):
                rbDuration.setChecked(true);
                rbEndless.setChecked(false);
                rbOneshot.setChecked(false);
                mTxtDuration.setEnabled(true);
                break;
            case (RFID_READ_ENDLESS):
                rbDuration.setChecked(false);
                rbEndless.setChecked(true);
                rbOneshot.setChecked(false);
                mTxtDuration.setEnabled(false);
                break;
            case (RFID_READ_ONE_SHOT):
                rbDuration.setChecked(false);
                rbEndless.setChecked(false);
                rbOneshot.setChecked(true);
                mTxtDuration.setEnabled(true);
                break;
            default:
                rbDuration.setChecked(true);
                rbEndless.setChecked(false);
                rbOneshot.setChecked(false);
                mTxtDuration.setEnabled(true);
                break;
        }
        rgModeRfid.setOnCheckedChangeListener(CheckedChanchedListener);

        // Buttons items
        mRecord = (Button) findViewById(R.id.btn_rfid_ok);
        mRecord.setOnClickListener(setValueOnClicklistener);
        mCancel = (Button) findViewById(R.id.btn_rfid_cancel);
        mCancel.setOnClickListener(setValueOnClicklistener);
    }

    // Setting value buttons
    private OnClickListener setValueOnClicklistener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            JSONObject jsonObject;

            // Only OK returns an intent with data; any other view id is ignored.
            switch (v.getId()) {
                case (R.id.btn_rfid_ok):
                    intent = new Intent();
                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("short_range_pwr", nSRPwr);
                        jsonObject.put("long_range_pwr", nLRPwr);
                        jsonObject.put("pwr_mode", nPwrmode);
                        jsonObject.put("rfid_read_mode", nRFIDReadMode);
                        // The duration is taken from the text view's current text rather than from
                        // nRFIDReadDuration, so it goes into the JSON as a string while the other
                        // four values are ints.
                        jsonObject.put("rfid_read_duration", mTxtDuration.getText().toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("Settings_value", jsonObject.toString());
                    setResult(RFID_RESULT_NEW_VALUE, intent);
                    finish();
                    break;

                case (R.id.btn_rfid_cancel):
                    setResult(RFID_RESULT_CANCEL);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    // Back icon action bar
    @Override
    public boolean onNavigateUp() {
        // The up arrow returns RFID_RESULT_BACKWARD with no data intent.
        setResult(RFID_RESULT_BACKWARD);
        finish();
        return true;
    }

    // Manage Seek bar move
    private OnSeekBarChangeListener SeekChangedlistener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also fires for the setProgress calls made in CheckedChanchedListener. The
            // long-range button decides which power the bar edits, so after a switch the newly
            // selected value is written back, clamped to the bar's range.
            if (rblr.isChecked()) {
                nLRPwr = seekBar.getProgress();
                DisplayPwr(nLRPwr);
            } else {
                nSRPwr = seekBar.getProgress();
                DisplayPwr(nSRPwr);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // Pwr mode manage
    private void DisplayPwr(int pwr) {
        // Adds the unit suffix; for example, 26 is shown as "26 dBm".
        mTxtPwr.setText(String.valueOf(pwr) + " dBm");
    }

    // Manage power mode and read mode
    private OnCheckedChangeListener CheckedChanchedListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A power id sets the mode and moves the bar to that mode's stored power, which
            // triggers SeekChangedlistener. A read-mode id sets the mode and enables the duration
            // field except for endless. An id of -1 from a cleared group reaches default.
            switch (checkedId) {
                case (R.id.rb_lr_pwr):
                    nPwrmode = PWR_MODE_LONG_RANGE;
                    sbPwr.setProgress(nLRPwr);
                    DisplayPwr(nLRPwr);
                    break;

                case (R.id.rb_sr_pwr):
                    nPwrmode = PWR_MODE_SHORT_RANGE;
                    sbPwr.setProgress(nSRPwr);
                    DisplayPwr(nSRPwr);
                    break;

                case (R.id.rb_read_endless):
                    nRFIDReadMode = RFID_READ_ENDLESS;
                    mTxtDuration.setEnabled(false);
                    break;

                case (R.id.rb_read_with_duration):
                    nRFIDReadMode = RFID_READ_WITH_DURATION;
                    mTxtDuration.setEnabled(true);
                    break;

                case (R.id.rb_read_oneshot):
                    nRFIDReadMode = RFID_READ_ONE_SHOT;
                    mTxtDuration.setEnabled(true);
                    break;

                default:
                    break;
            }
        }
    };

    // Read mode time manage
    private void DisplayReadRFIDDuration(int duration) {
        // Only the text is written; OK returns the field's content, not nRFIDReadDuration.
        mTxtDuration.setText(String.valueOf(duration));
    }
}
