/*
 * Activity that displays device details passed as JSON under the "Settings_value" extra: ip,
 * device_id and licence, plus the app's version name from PackageManager. The JSON is parsed
 * twice, once for the text fields and again for version_ext, so a missing version_ext only leaves
 * the suffix off. The up arrow just finishes without setting a result.
 */
package com.bratarex.dagdetectionuhf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class info extends Activity {

    // Wigdets items
    private TextView mTxtIP;
    private TextView mTxtDeviceID;
    private TextView mTxtLicence;
    private TextView mTxtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // create Activity
        setContentView(R.layout.activity_info);
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.title_info);

        mTxtIP = (TextView) findViewById(R.id.txt_IP);
        mTxtDeviceID = (TextView) findViewById(R.id.txt_device_id);
        mTxtLicence = (TextView) findViewById(R.id.txt_licence);

        Intent intent = getIntent();
        String value = intent.getExtras().getString("Settings_value");

        // Decode json
        JSONObject jsonobject;
        // A parse failure or a missing key stops the reads, so the remaining text views keep the
        // text they had from the layout.
        try {
            jsonobject = new JSONObject(value);
            mTxtIP.setText(jsonobject.getString("ip"));
            mTxtDeviceID.setText(jsonobject.getString("device_id"));
            mTxtLicence.setText(jsonobject.getString("licence"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Version
        mTxtVersion = (TextView) findViewById(R.id.txt_version);
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            mTxtVersion.setText(pInfo.versionName);
            try {
                jsonobject = new JSONObject(value);
                // A version_ext above 0 is added after a slash; for example, version name 1.4 with
                // ext 2 shows "1.4/2", while 0 or a negative value leaves the plain name.
                Integer ext = jsonobject.getInt("version_ext");
                if (ext > 0 ){
                    mTxtVersion.setText(pInfo.versionName + "/" + ext);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Shown when the lookup of this app's own package fails.
            mTxtVersion.setText("unknow");
        }

    }

    // Back icon action bar
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

}
