/*
 * Shows the app version and a form of reader settings, then returns the edited settings to the
 * caller as JSON. onCreate reads a JSON string from the extra "Settings_value" and fills the
 * credential, company name, line number and reader id fields. The OK handler sends credential,
 * line number and reader id back under the same extra, with "result" set to "none". The cancel
 * handler sends "result" set to "cancel". Both finish with RESULT_OK, so the caller has to read
 * the "result" field to tell them apart.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        final PackageManager pm = getPackageManager();
        final String packageName = getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);

            TextView tvLabel = (TextView) findViewById(R.id.txtVersion);
            // If the package lookup fails, the version field keeps whatever the layout gives it.
            tvLabel.setText(packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            String json_str = extras.getString("Settings_value");

            JSONObject json = null;
            try {
                // getString throws on any missing key, and all four reads come before any setText,
                // so one absent key leaves every field unfilled.
                json = new JSONObject(json_str);
                String credential = json.getString("credential");
                String companyname = json.getString("companyname");
                String linenumber = json.getString("linenumber");
                String idreader = json.getString("idreader");

                TextView edCredential = (TextView) findViewById(R.id.txtCredentialValue);
                TextView edCompanyName = (TextView) findViewById(R.id.txtCompanyName);
                TextView edLineNumber = (TextView) findViewById(R.id.txtLineNumber);
                TextView edIDReader = (TextView) findViewById(R.id.txtIDReader);

                edCredential.setText(credential);
                edCompanyName.setText(companyname);
                edLineNumber.setText(linenumber);
                edIDReader.setText(idreader);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void btnOK_Click(View view) throws IOException {
        Intent returnIntent = new Intent();
        TextView txCredential = (TextView) findViewById(R.id.txtCredentialValue);
        TextView txLineNumber = (TextView) findViewById(R.id.txtLineNumber);
        TextView txIDReader = (TextView) findViewById(R.id.txtIDReader);

        String credential = txCredential.getText().toString();
        String linenumber = txLineNumber.getText().toString();
        String idreader = txIDReader.getText().toString();


        // The company name is shown but not sent back, so the caller must keep its own value.
        JSONObject o = new JSONObject();
        try {
            o.put("result", "none");
            o.put("credential", credential);
            o.put("linenumber", linenumber);
            o.put("idreader", idreader);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        returnIntent.putExtra("Settings_value", o.toString());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

    }

    public void btnCancel_Click(View view) throws IOException {
        Intent returnIntent = new Intent();

        JSONObject o = new JSONObject();
        try {
            o.put("result", "cancel");
            // The cancel JSON has empty credential and line number and no "idreader" key, so a
            // reader of this result must not require that key.
            o.put("credential", "");
            o.put("linenumber", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        returnIntent.putExtra("Settings_value", o.toString());
        // A cancel also returns RESULT_OK, so the result code alone never signals a cancel.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
