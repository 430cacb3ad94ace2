/*
 * Edits a set of DAGlive connection settings that arrive as a JSON string in the "Settings_value"
 * intent extra, shows them in a form, and hands an edited JSON string back through setResult.
 * onCreate parses the extra into fields, binds the views, and sets which URL field is visible
 * (cloud or chronobox) and which controls are enabled (the use checkbox). Pressing OK with spinner
 * position 0 checks the visible URL, adds a missing scheme and returns the settings at once. Any
 * other spinner position first opens PasswordActivity, and onActivityResult returns the settings
 * only after the password matches. Cancel and the Up arrow return distinct result codes with no
 * data.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class config_daglive extends Activity {
    /**
     * Result codes passed to setResult: BACKWARD from Up navigation, CANCEL from the cancel
     * button, and NEW_VALUE, which is the only one sent with a "Settings_value" extra holding the
     * edited JSON.
     */
    public static final int DAGLIVE_RESULT_BACKWARD = 1;
    public static final int DAGLIVE_RESULT_CANCEL = 2;
    public static final int DAGLIVE_RESULT_NEW_VALUE = 3;
    public static final String USE_DAGLIVE_DEFAULT = "false";

    /**
     * Request code for starting PasswordActivity, matched in onActivityResult to recognise its
     * reply.
     */
    public static final int CONFIG_PASSWORD = 1;

    private CheckBox cbUseDaglive;
    private TextView txtidprestation;
    private TextView viewCredential;
    private TextView viewAPIUrlCloud;
    private TextView viewAPIUrlLocal;
    private TextView viewCompanyName;
    private TextView lblAPIUrlCloud;
    private TextView lblAPIUrlLocal;
    private TextView lblCredential;
    private TextView lblCompanyName;
    private RadioGroup rgCloudChronobox;
    private Button mRecord;

    private RadioGroup rgPrestation;

    private Button mCancel;
    private boolean bUseDAGlive;
    private boolean bUseCloud;
    private String sCredential;
    private String sAPIUrlCloud;
    private String sAPIUrlLocal;
    private String sCompany;
    private String sIDPrestation;
    private RadioButton rbCloud;
    private RadioButton rbChronobox;
    /**
     * Holds the spinner position. At 0 (the first item) OK saves directly. Any larger value makes
     * OK require a password first, and the number is written to the result as "action_daglive".
     */
    private int action = 0;

    private Spinner dynamicSpinner;

    /**
     * Switches which URL field and label are shown when the user picks cloud or chronobox. The
     * credential appears only for cloud and the company name for both. INVISIBLE keeps each view's
     * layout space, so the form does not shift. The same branches are repeated in onCreate for the
     * initial state, so both places must change together.
     */
    private RadioGroup.OnCheckedChangeListener CheckedChanchedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any other checked id leaves visibility unchanged.
            switch (checkedId) {
                case R.id.rb_cloud:
                    lblCredential.setVisibility(View.VISIBLE);
                    viewCredential.setVisibility(View.VISIBLE);
                    viewCompanyName.setVisibility(View.VISIBLE);
                    lblCompanyName.setVisibility(View.VISIBLE);
                    viewAPIUrlCloud.setVisibility(View.VISIBLE);
                    lblAPIUrlCloud.setVisibility(View.VISIBLE);
                    viewAPIUrlLocal.setVisibility(View.INVISIBLE);
                    lblAPIUrlLocal.setVisibility(View.INVISIBLE);
                    break;
                case R.id.rb_chronobox:
                    lblCredential.setVisibility(View.INVISIBLE);
                    viewCredential.setVisibility(View.INVISIBLE);
                    viewCompanyName.setVisibility(View.VISIBLE);
                    lblCompanyName.setVisibility(View.VISIBLE);
                    viewAPIUrlCloud.setVisibility(View.INVISIBLE);
                    lblAPIUrlCloud.setVisibility(View.INVISIBLE);
                    viewAPIUrlLocal.setVisibility(View.VISIBLE);
                    lblAPIUrlLocal.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private View.OnClickListener setValueOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_daglive_ok: {
                    // A nonzero spinner action sends the user to the password screen instead of
                    // saving. The result is then produced in onActivityResult, and the URL check
                    // below is not run on that path.
                    if(action > 0){
                        Intent intent = new Intent(config_daglive.this, PasswordActivity.class);
                        startActivityForResult(intent, CONFIG_PASSWORD);
                    }
                    else {
                        // Only the URL of the selected mode is validated. The hidden field is
                        // returned exactly as typed.
                        boolean url_checked = true;
                        if (rbCloud.isChecked()) {
                            String sAPIUrlCloud = viewAPIUrlCloud.getText().toString();
                            Pattern p = Pattern.compile("^((?:https?://(?:www\\.)?|www\\.)(?:(?!-)[A-Za-z0-9-]+\\.[a-z]+)(?:\\/[A-Za-z0-9-_]+\\/?)*(?:[?&][A-Za-z0-9-\\=\\+_]+)*(?:\\.[a-z]+)*(?:\\:\\d+)?)$|" +
                                    "^((?:https?://(?:daglive\\.)?|daglive\\.)(?:(?!-)[A-Za-z0-9-]+\\.[a-z]+)(?:\\/[A-Za-z0-9-_]+\\/?)*(?:[?&][A-Za-z0-9-\\=\\+_]+)*(?:\\.[a-z]+)*(?:\\:\\d+)?)$|" +
                                    "^((?:https?://(?:www\\.)?|www\\.)(?:\\d{1,3}\\.){3}\\d{1,3}(?:\\:\\d+)?)$|" +
                                    "^((?:\\d{1,3}\\.){3}\\d{1,3}(?:\\:\\d+)?)$");
                            // The local sAPIUrlCloud hides the field of the same name, so the
                            // field keeps the value read in onCreate.
                            Matcher m = p.matcher(sAPIUrlCloud);
                            if (!m.matches()) {
                                url_checked = false;
                            } else {
                                p = Pattern.compile("(https?:\\/\\/.*)");
                                m = p.matcher(sAPIUrlCloud);
                                if (!m.matches()) {
                                    sAPIUrlCloud = "http://" + sAPIUrlCloud; // Compléter avec http
                                    viewAPIUrlCloud.setText(sAPIUrlCloud);
                                }
                            }
                        } else {
                            // Chronobox mode applies the same pattern and the same prefixing to
                            // the local URL field.
                            String sAPIUrlLocal = viewAPIUrlLocal.getText().toString();
                            Pattern p = Pattern.compile("^((?:https?://(?:www\\.)?|www\\.)(?:(?!-)[A-Za-z0-9-]+\\.[a-z]+)(?:\\/[A-Za-z0-9-_]+\\/?)*(?:[?&][A-Za-z0-9-\\=\\+_]+)*(?:\\.[a-z]+)*(?:\\:\\d+)?)$|" +
                                    "^((?:https?://(?:daglive\\.)?|daglive\\.)(?:(?!-)[A-Za-z0-9-]+\\.[a-z]+)(?:\\/[A-Za-z0-9-_]+\\/?)*(?:[?&][A-Za-z0-9-\\=\\+_]+)*(?:\\.[a-z]+)*(?:\\:\\d+)?)$|" +
                                    "^((?:https?://(?:www\\.)?|www\\.)(?:\\d{1,3}\\.){3}\\d{1,3}(?:\\:\\d+)?)$|" +
                                    "^((?:\\d{1,3}\\.){3}\\d{1,3}(?:\\:\\d+)?)$");
                            Matcher m = p.matcher(sAPIUrlLocal);
                            if (!m.matches()) {
                                url_checked = false;
                            } else {
                                p = Pattern.compile("(https?:\\/\\/.*)");
                                m = p.matcher(sAPIUrlLocal);
                                if (!m.matches()) {
                                    sAPIUrlLocal = "http://" + sAPIUrlLocal; // Compléter avec http
                                    viewAPIUrlLocal.setText(sAPIUrlLocal);
                                }
                            }
                        }

                        // The JSON is built from the views, not from the fields, so it carries the
                        // current edits, including any scheme just added. The keys match those
                        // read in onCreate, except id_prestation, which is only displayed here.
                        if (url_checked) {
                            Intent intent = new Intent();
                            JSONObject jSON = new JSONObject();
                            try {
                                jSON.put("credential", viewCredential.getText().toString());
                                jSON.put("companyname", viewCompanyName.getText().toString());
                                jSON.put("use_daglive", cbUseDaglive.isChecked());
                                jSON.put("use_cloud", rbCloud.isChecked());
                                jSON.put("apiurllocal", viewAPIUrlLocal.getText().toString());
                                jSON.put("apiurl", viewAPIUrlCloud.getText().toString());
                                jSON.put("action_daglive", action);

                            } catch (JSONException e) {
                                // A failed put is only logged, and the intent still receives
                                // whatever JSON was built up to that point.
                                e.printStackTrace();
                            }
                            intent.putExtra("Settings_value", jSON.toString());
                            setResult(DAGLIVE_RESULT_NEW_VALUE, intent);
                            finish();
                        } else {
                            // An invalid URL shows a dialog whose OK button only closes it. The
                            // activity stays open so the user can correct the field.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                            // set title
                            alertDialogBuilder.setTitle("URL error");
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(R.string.url_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                }
                break;

                case R.id.btn_daglive_cancel: {
                    // Cancel sets a result code without an intent, so the caller gets no settings
                    // back.
                    setResult(DAGLIVE_RESULT_CANCEL);
                    finish();
                }
                default:
                    break;
            }
        }
    };

    /**
     * Enables or disables the form to follow the use checkbox. The cloud URL field and its label
     * are disabled in both states.
     */
    private View.OnClickListener CheckedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cbx_use_daglive:
                    bUseDAGlive = ((CheckBox) v).isChecked();

                    viewCredential.setEnabled(bUseDAGlive);
                    viewAPIUrlLocal.setEnabled(bUseDAGlive);
                    viewAPIUrlCloud.setEnabled(false);
                    viewCompanyName.setEnabled(bUseDAGlive);
                    lblCredential.setEnabled(bUseDAGlive);
                    lblAPIUrlLocal.setEnabled(bUseDAGlive);
                    lblAPIUrlCloud.setEnabled(false);
                    lblCompanyName.setEnabled(bUseDAGlive);
                    rgCloudChronobox.setEnabled(bUseDAGlive);
                    rbCloud.setEnabled(bUseDAGlive);
                    rbChronobox.setEnabled(bUseDAGlive);
                    // The prestation group is disabled here when the box is cleared and is not
                    // re-enabled when the box is checked again.
                    if (bUseDAGlive == false) {
                        rgPrestation.setEnabled(bUseDAGlive);
                    }
                    dynamicSpinner.setEnabled(bUseDAGlive);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_daglive);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.title_daglive);
        Intent intent = getIntent();
        // Expects the caller to supply a "Settings_value" extra holding JSON with all seven keys.
        // If a key is missing, getString or getBoolean throws. Keys after it are then not read,
        // their fields keep null or false, and the exception is only logged.
        String Settings = intent.getExtras().getString("Settings_value");
        try {
            JSONObject jSON = new JSONObject(Settings);
            sCredential = jSON.getString("credential");
            sAPIUrlLocal = jSON.getString("apiurllocal");
            sAPIUrlCloud = jSON.getString("apiurl");
            bUseCloud = jSON.getBoolean("use_cloud");
            sCompany = jSON.getString("companyname");
            bUseDAGlive = jSON.getBoolean("use_daglive");
            sIDPrestation = jSON.getString("id_prestation");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        cbUseDaglive = (CheckBox) findViewById(R.id.cbx_use_daglive);
        viewCredential = (TextView) findViewById(R.id.txtCredentialValue);
        viewAPIUrlLocal = (TextView) findViewById(R.id.txtAPIUrlLocal);
        viewAPIUrlCloud = (TextView) findViewById(R.id.txtAPIUrlCloud);
        viewCompanyName = (TextView) findViewById(R.id.txtCompanyName);
        lblAPIUrlLocal = (TextView) findViewById(R.id.lblAPIUrlLocal);
        lblAPIUrlCloud = (TextView) findViewById(R.id.lblAPIUrlCloud);
        lblCredential = (TextView) findViewById(R.id.lblCredential);
        lblCompanyName = (TextView) findViewById(R.id.lblCompanyName);

        // Initial control states come from the values parsed above.
        cbUseDaglive.setChecked(bUseDAGlive);

        viewCredential.setText(sCredential);
        viewCredential.setEnabled(bUseDAGlive);
        viewAPIUrlLocal.setText(sAPIUrlLocal);
        viewAPIUrlCloud.setText(sAPIUrlCloud);
        viewCompanyName.setText(sCompany);
        viewCompanyName.setEnabled(bUseDAGlive);
        lblCredential.setEnabled(bUseDAGlive);
        lblCompanyName.setEnabled(bUseDAGlive);
        cbUseDaglive.setOnClickListener(CheckedClickListener);

        txtidprestation = (TextView)findViewById(R.id.txtIDPrestation);
        // The prestation id is shown read-only, after the localized label.
        txtidprestation.setText(getResources().getString(R.string.Prestation)+" : "+sIDPrestation);
        txtidprestation.setEnabled(false);
        rgPrestation = (RadioGroup) findViewById(R.id.rg_prestation);
        rgPrestation.setEnabled(bUseDAGlive);


        rgCloudChronobox = (RadioGroup) findViewById(R.id.rg_cloud_chronobox);
        rbCloud = (RadioButton) findViewById(R.id.rb_cloud);
        rbChronobox = (RadioButton) findViewById(R.id.rb_chronobox);
        // Chooses initial visibility with the same rules as CheckedChanchedListener: the
        // credential and cloud URL for cloud, the local URL for chronobox.
        if (bUseCloud) {
            rbCloud.setChecked(true);
            rbChronobox.setChecked(false);
            lblCredential.setVisibility(View.VISIBLE);
            viewCredential.setVisibility(View.VISIBLE);
            viewCompanyName.setVisibility(View.VISIBLE);
            lblCompanyName.setVisibility(View.VISIBLE);
            viewAPIUrlCloud.setVisibility(View.VISIBLE);
            lblAPIUrlCloud.setVisibility(View.VISIBLE);
            viewAPIUrlLocal.setVisibility(View.INVISIBLE);
            lblAPIUrlLocal.setVisibility(View.INVISIBLE);
        } else {
            rbCloud.setChecked(false);
            rbChronobox.setChecked(true);
            lblCredential.setVisibility(View.INVISIBLE);
            viewCredential.setVisibility(View.INVISIBLE);
            viewCompanyName.setVisibility(View.VISIBLE);
            lblCompanyName.setVisibility(View.VISIBLE);
            viewAPIUrlCloud.setVisibility(View.INVISIBLE);
            lblAPIUrlCloud.setVisibility(View.INVISIBLE);
            viewAPIUrlLocal.setVisibility(View.VISIBLE);
            lblAPIUrlLocal.setVisibility(View.VISIBLE);
        }

        // Enabled states are applied after visibility. The cloud URL field is disabled in either
        // case, while its label follows the checkbox here.
        viewCredential.setEnabled(bUseDAGlive);
        viewAPIUrlLocal.setEnabled(bUseDAGlive);
        viewAPIUrlCloud.setEnabled(false);
        viewCompanyName.setEnabled(bUseDAGlive);
        lblCredential.setEnabled(bUseDAGlive);
        lblAPIUrlLocal.setEnabled(bUseDAGlive);
        lblAPIUrlCloud.setEnabled(bUseDAGlive);
        lblCompanyName.setEnabled(bUseDAGlive);
        rgCloudChronobox.setEnabled(bUseDAGlive);
        rbCloud.setEnabled(bUseDAGlive);
        rbChronobox.setEnabled(bUseDAGlive);
        // The listener is attached only after the initial setChecked calls above, so those calls
        // do not trigger it.
        rgCloudChronobox.setOnCheckedChangeListener(CheckedChanchedListener);

        mRecord = (Button) findViewById(R.id.btn_daglive_ok);
        // OK and Cancel share one listener, which branches on the view id.
        mRecord.setOnClickListener(setValueOnClicklistener);

        mCancel = (Button) this.findViewById(R.id.btn_daglive_cancel);
        mCancel.setOnClickListener(setValueOnClicklistener);


        dynamicSpinner = (Spinner) findViewById(R.id.dynamic_spinner);

        dynamicSpinner.setEnabled(bUseDAGlive);

        // Les options du Spinner
        String[] spinnerItems = {
                getResources().getString(R.string.action_none),
                getResources().getString(R.string.action_forget),
                getResources().getString(R.string.action_again),
                getResources().getString(R.string.action_destroy)
        };

        // Adaptateur pour le Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
        // The adapter shows the four strings with the platform's simple spinner item layout.
        dynamicSpinner.setAdapter(adapter);

        // Listener pour les sélections dans le Spinner
        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mémorise l'action sélectionnée
                action = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Cette méthode est appelée lorsque rien n'est sélectionné.
            }
        });

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a NEW_VALUE reply to the password request goes further. Any other result leaves
        // this activity open with no result set.
        if(requestCode == CONFIG_PASSWORD && resultCode == PasswordActivity.PASSWORD_RESULT_NEW_VALUE) {
            String jSonStringSave = data.getStringExtra("password_value");
            try {
                JSONObject JSONSave = new JSONObject(jSonStringSave);
                String pwd = JSONSave.getString("password");
                // The entered password is compared with a fixed string in the code. On a mismatch
                // nothing happens and the form stays open.
                if(pwd.equals("<CONFIG_PASSWORD>")){
                    // Create the Intent with the string value
                    Intent resultIntent = new Intent();

                    // Builds the same JSON keys as the OK path, but without validating the URL or
                    // adding a scheme.
                    JSONObject jSON = new JSONObject();
                    jSON.put("credential", viewCredential.getText().toString());
                    jSON.put("companyname", viewCompanyName.getText().toString());
                    jSON.put("use_daglive", cbUseDaglive.isChecked());
                    jSON.put("use_cloud", rbCloud.isChecked());
                    jSON.put("apiurllocal", viewAPIUrlLocal.getText().toString());
                    jSON.put("apiurl", viewAPIUrlCloud.getText().toString());
                    jSON.put("action_daglive", action);

                    // Add the string value to the intent extras
                    resultIntent.putExtra("Settings_value", jSON.toString());

                    // Set the result of the activity with the intent
                    setResult(DAGLIVE_RESULT_NEW_VALUE, resultIntent);

                    finish();
                }
            } catch (JSONException e) {
                // A malformed password reply, or a failed put, is only logged, and the activity
                // stays open.
                e.printStackTrace();
            }

        }

    }

    @Override
    public boolean onNavigateUp() {
        // The Up arrow returns BACKWARD without an intent, which the caller can tell apart from
        // CANCEL.
        setResult(DAGLIVE_RESULT_BACKWARD);
        finish();
        return true;
    }
}
