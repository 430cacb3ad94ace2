/*
 * Asks for a password and hands it back to the calling activity through its result. Submit wraps
 * the field text in JSON under "password", puts the string in the extra "password_value" and
 * finishes with PASSWORD_RESULT_NEW_VALUE. Cancel finishes with PASSWORD_RESULT_CANCEL and no
 * data. The action-bar up arrow finishes with PASSWORD_RESULT_BACKWARD. None of these codes equals
 * RESULT_OK or RESULT_CANCELED, so the caller must compare against these constants.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity {

    public final static int  PASSWORD_RESULT_BACKWARD = 1;
    public final static int  PASSWORD_RESULT_CANCEL = 2;
    public final static int  PASSWORD_RESULT_NEW_VALUE = 3;

    TextView tvlblPassword;
    EditText ettxtPassword;

    Button btnSubmit;
    Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("MOT DE PASSE");

        //Retrieve elements
        tvlblPassword = (TextView)findViewById(R.id.lblPassword);

        ettxtPassword = (EditText)findViewById(R.id.txtPassword);

        btnSubmit=(Button)findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent returnIntent = new Intent();

                JSONObject o = new JSONObject();
                try {
                    o.put("password", ettxtPassword.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The caller receives a JSON string, not the bare password, and must parse it to
                // read the "password" field.
                returnIntent.putExtra("password_value", o.toString());
                setResult(PASSWORD_RESULT_NEW_VALUE, returnIntent);
                finish();
            }
        });

        btnCancel=(Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setResult(PASSWORD_RESULT_CANCEL);
                finish();
            }
        });
    }

    @Override
    public boolean onNavigateUp() {
        // Reached through the up arrow enabled in onCreate; returning true marks the navigation as
        // handled.
        setResult(PASSWORD_RESULT_BACKWARD);
        finish();
        return true;
    }
}
