/*
 * Lets the user edit up to five bib-number ranges, each a from/to pair of text boxes, and returns
 * them to the calling activity as JSON. onCreate reads the JSON string passed in the
 * "Settings_value" extra, where -1 marks an unset bound that is shown as an empty box. One shared
 * click listener handles the five reset buttons, cancel and OK. On OK the rows are read in order
 * from 1 to 5 up to the first incomplete row, and each kept range must have from not greater than
 * to. The result goes back under the same extra key with the code RFID_RESULT_NEW_VALUE.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_filtre_dossard extends Activity {

    /**
     * Result codes passed to setResult: RFID_RESULT_NEW_VALUE comes with the JSON extra, and
     * RFID_RESULT_CANCEL comes with no data.
     */
    public static final int RFID_RESULT_BACKWARD = 1;
    public static final int RFID_RESULT_CANCEL = 2;
    public static final int RFID_RESULT_NEW_VALUE = 3;

    /**
     * These button fields are used only to attach the shared listener; clicks are told apart by
     * view id, not by these references.
     */
    private Button mCancel;
    private Button mRecord;
    private Button mRaz1;
    private Button mRaz2;
    private Button mRaz3;
    private Button mRaz4;
    private Button mRaz5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define the ten text boxes and seven buttons looked up by id below, since
        // findViewById returns null for an id it does not find.
        setContentView(R.layout.activity_filtre_dossard);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Dossards");

        // The caller must supply the current ranges as a JSON string in the "Settings_value"
        // extra, in the same format that OK returns.
        Intent iin = getIntent();
        Bundle b = iin.getExtras();

        // initialise les données
        EditText mFromTxtBox = (EditText) findViewById(R.id.txt_from1);
        // All ten boxes are cleared before parsing so that, if an exception below cuts the parsing
        // short, every row not yet filled shows as empty.
        mFromTxtBox.setText("");
        EditText mToTxtBox = (EditText) findViewById(R.id.txt_to1);
        mToTxtBox.setText("");
        mFromTxtBox = (EditText) findViewById(R.id.txt_from2);
        mFromTxtBox.setText("");
        mToTxtBox = (EditText) findViewById(R.id.txt_to2);
        mToTxtBox.setText("");
        mFromTxtBox = (EditText) findViewById(R.id.txt_from3);
        mFromTxtBox.setText("");
        mToTxtBox = (EditText) findViewById(R.id.txt_to3);
        mToTxtBox.setText("");
        mFromTxtBox = (EditText) findViewById(R.id.txt_from4);
        mFromTxtBox.setText("");
        mToTxtBox = (EditText) findViewById(R.id.txt_to4);
        mToTxtBox.setText("");
        mFromTxtBox = (EditText) findViewById(R.id.txt_from5);
        mFromTxtBox.setText("");
        mToTxtBox = (EditText) findViewById(R.id.txt_to5);
        mToTxtBox.setText("");
        // si une valeur est passé, on utilise cette valeur
        String value = b.getString("Settings_value");

        // Test value et erreur
        try {
            // Rows are filled in order, and getInt throws JSONException on a missing or
            // non-numeric key, which ends the filling. For example {"from1":5,"to1":9} fills row
            // 1, then the lookup of from2 throws and rows 2 to 5 stay empty.
            JSONObject settings = new JSONObject(value);
            mFromTxtBox = (EditText) findViewById(R.id.txt_from1);
            int ivalue = settings.getInt("from1");
            // -1 is the sentinel for an unset bound and is shown as an empty box; OK writes -1
            // back for empty rows.
            if (ivalue == -1)
                mFromTxtBox.setText("");
            else
                mFromTxtBox.setText(Integer.toString(ivalue));

            mToTxtBox = (EditText) findViewById(R.id.txt_to1);
            ivalue = settings.getInt("to1");
            if (ivalue == -1)
                mToTxtBox.setText("");
            else
                mToTxtBox.setText(Integer.toString(ivalue));

            mFromTxtBox = (EditText) findViewById(R.id.txt_from2);
            ivalue = settings.getInt("from2");
            if (ivalue == -1)
                mFromTxtBox.setText("");
            else
                mFromTxtBox.setText(Integer.toString(ivalue));

            mToTxtBox = (EditText) findViewById(R.id.txt_to2);
            ivalue = settings.getInt("to2");
            if (ivalue == -1)
                mToTxtBox.setText("");
            else
                mToTxtBox.setText(Integer.toString(ivalue));

            mFromTxtBox = (EditText) findViewById(R.id.txt_from3);
            ivalue = settings.getInt("from3");
            if (ivalue == -1)
                mFromTxtBox.setText("");
            else
                mFromTxtBox.setText(Integer.toString(ivalue));

            mToTxtBox = (EditText) findViewById(R.id.txt_to3);
            ivalue = settings.getInt("to3");
            if (ivalue == -1)
                mToTxtBox.setText("");
            else
                mToTxtBox.setText(Integer.toString(ivalue));


            mFromTxtBox = (EditText) findViewById(R.id.txt_from4);
            ivalue = settings.getInt("from4");
            if (ivalue == -1)
                mFromTxtBox.setText("");
            else
                mFromTxtBox.setText(Integer.toString(ivalue));

            mToTxtBox = (EditText) findViewById(R.id.txt_to4);
            ivalue = settings.getInt("to4");
            if (ivalue == -1)
                mToTxtBox.setText("");
            else
                mToTxtBox.setText(Integer.toString(ivalue));

            mFromTxtBox = (EditText) findViewById(R.id.txt_from5);
            ivalue = settings.getInt("from5");
            if (ivalue == -1)
                mFromTxtBox.setText("");
            else
                mFromTxtBox.setText(Integer.toString(ivalue));

            mToTxtBox = (EditText) findViewById(R.id.txt_to5);
            ivalue = settings.getInt("to5");
            if (ivalue == -1)
                mToTxtBox.setText("");
            else
                mToTxtBox.setText(Integer.toString(ivalue));

        } catch (JSONException e) {
            // A parse failure is only logged, and the activity still opens with whatever rows were
            // filled.
            e.printStackTrace();
        }

        // Init Button records
        mRecord = (Button) findViewById(R.id.btn_filtre_ok);
        // All seven buttons share one listener, which dispatches on the clicked view's id.
        mRecord.setOnClickListener(setValueOnClicklistener);

        mCancel = (Button) findViewById(R.id.btn_filtre_cancel);
        mCancel.setOnClickListener(setValueOnClicklistener);

        mRaz1 = (Button) findViewById(R.id.btn_raz1);
        mRaz1.setOnClickListener(setValueOnClicklistener);

        mRaz2 = (Button) findViewById(R.id.btn_raz2);
        mRaz2.setOnClickListener(setValueOnClicklistener);

        mRaz3 = (Button) findViewById(R.id.btn_raz3);
        mRaz3.setOnClickListener(setValueOnClicklistener);

        mRaz4 = (Button) findViewById(R.id.btn_raz4);
        mRaz4.setOnClickListener(setValueOnClicklistener);

        mRaz5 = (Button) findViewById(R.id.btn_raz5);
        mRaz5.setOnClickListener(setValueOnClicklistener);

    }

    /**
     * Created as a field when the activity is constructed, so it already exists when onCreate
     * attaches it to the buttons.
     */
    private View.OnClickListener setValueOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get Button ID

            EditText mFromTxtBox;
            EditText mToTxtBox;
            // ifrom, ito, from and to are reused for each row in turn.
            int ifrom;
            int ito;
            String from;
            String to;
            Boolean bError;
            int iCurID;

            iCurID = v.getId();
            switch (iCurID) {
                // Each reset button clears only its own row; nothing is returned until OK or
                // cancel is pressed.
                case R.id.btn_raz1:
                    mFromTxtBox = (EditText) findViewById(R.id.txt_from1);
                    mFromTxtBox.setText("");
                    mToTxtBox = (EditText) findViewById(R.id.txt_to1);
                    mToTxtBox.setText("");
                    break;
                case R.id.btn_raz2:
                    mFromTxtBox = (EditText) findViewById(R.id.txt_from2);
                    mFromTxtBox.setText("");
                    mToTxtBox = (EditText) findViewById(R.id.txt_to2);
                    mToTxtBox.setText("");
                    break;
                case R.id.btn_raz3:
                    mFromTxtBox = (EditText) findViewById(R.id.txt_from3);
                    mFromTxtBox.setText("");
                    mToTxtBox = (EditText) findViewById(R.id.txt_to3);
                    mToTxtBox.setText("");
                    break;
                case R.id.btn_raz4:
                    mFromTxtBox = (EditText) findViewById(R.id.txt_from4);
                    mFromTxtBox.setText("");
                    mToTxtBox = (EditText) findViewById(R.id.txt_to4);
                    mToTxtBox.setText("");
                    break;
                case R.id.btn_raz5:
                    mFromTxtBox = (EditText) findViewById(R.id.txt_from5);
                    mFromTxtBox.setText("");
                    mToTxtBox = (EditText) findViewById(R.id.txt_to5);
                    mToTxtBox.setText("");
                    break;
                // OK checks the rows from 1 to 5 in a nested chain, where a row is read only if
                // the row before it held a valid range.
                case R.id.btn_filtre_ok:
                    Intent intent = new Intent();
                    // On success every key from from1 to to5 ends up in valeur, holding either the
                    // typed value or -1, so onCreate's getInt calls find all ten keys the next
                    // time the activity opens.
                    JSONObject valeur = new JSONObject();
                    // bError starts false and becomes true only when the chain finishes or put
                    // throws.
                    bError = false;
                    // put throws the checked JSONException, which is why the try covers the whole
                    // chain.
                    try {

                        // test error number1
                        from = ((EditText) findViewById(R.id.txt_from1)).getText().toString();
                        to = ((EditText) findViewById(R.id.txt_to1)).getText().toString();
                        // The first row with either box empty ends the list: that row and all
                        // later rows are written as -1, even if later rows hold numbers. For
                        // example, row 1 = 10..20, row 2 empty and row 3 = 40..50 returns
                        // from1=10, to1=20 and -1 for every other key.
                        if ((from.equals("")) || (to.equals(""))) {
                            valeur.put("from1", -1);
                            valeur.put("to1", -1);
                            valeur.put("from2", -1);
                            valeur.put("to2", -1);
                            valeur.put("from3", -1);
                            valeur.put("to3", -1);
                            valeur.put("from4", -1);
                            valeur.put("to4", -1);
                            valeur.put("from5", -1);
                            valeur.put("to5", -1);
                        } else {
                            // Integer.valueOf parses the typed text; equal bounds such as 7..7
                            // pass the check below.
                            ifrom = Integer.valueOf(from).intValue();
                            ito = Integer.valueOf(to).intValue();
                            if (ifrom > ito) {
                                // A reversed range shows the error dialog, and the break then
                                // leaves the whole switch and skips bError = true. Nothing is
                                // returned, and the activity stays open with the typed values so
                                // they can be corrected. For example, row 1 = 10..20 and row 2 =
                                // 30..25 stops at row 2 and discards valeur.
                                filtreDialogBox();

                                break;
                            } else {
                                valeur.put("from1", ifrom);
                                valeur.put("to1", ito);

                                // test error number2
                                from = ((EditText) findViewById(R.id.txt_from2)).getText().toString();
                                to = ((EditText) findViewById(R.id.txt_to2)).getText().toString();
                                if ((from.equals("")) || (to.equals(""))) {
                                    valeur.put("from2", -1);
                                    valeur.put("to2", -1);
                                    valeur.put("from3", -1);
                                    valeur.put("to3", -1);
                                    valeur.put("from4", -1);
                                    valeur.put("to4", -1);
                                    valeur.put("from5", -1);
                                    valeur.put("to5", -1);
                                } else {

                                    ifrom = Integer.valueOf(from).intValue();
                                    ito = Integer.valueOf(to).intValue();
                                    // This is the same rejection as for row 1: the break exits the
                                    // switch, not only this if.
                                    if (ifrom > ito) {
                                        filtreDialogBox();
                                        break;
                                    } else {
                                        valeur.put("from2", ifrom);
                                        valeur.put("to2", ito);

                                        // test error number3
                                        from = ((EditText) findViewById(R.id.txt_from3)).getText().toString();
                                        to = ((EditText) findViewById(R.id.txt_to3)).getText().toString();
                                        if ((from.equals("")) || (to.equals(""))) {
                                            valeur.put("from3", -1);
                                            valeur.put("to3", -1);
                                            valeur.put("from4", -1);
                                            valeur.put("to4", -1);
                                            valeur.put("from5", -1);
                                            valeur.put("to5", -1);
                                        } else {
                                            ifrom = Integer.valueOf(from).intValue();
                                            ito = Integer.valueOf(to).intValue();
                                            if (ifrom > ito) {
                                                filtreDialogBox();
                                                break;
                                            } else {
                                                valeur.put("from3", ifrom);
                                                valeur.put("to3", ito);

                                                // test error number4
                                                from = ((EditText) findViewById(R.id.txt_from4)).getText().toString();
                                                to = ((EditText) findViewById(R.id.txt_to4)).getText().toString();
                                                if ((from.equals("")) || (to.equals(""))) {
                                                    valeur.put("from4", -1);
                                                    valeur.put("to4", -1);
                                                    valeur.put("from5", -1);
                                                    valeur.put("to5", -1);
                                                } else {
                                                    ifrom = Integer.valueOf(from).intValue();
                                                    ito = Integer.valueOf(to).intValue();
                                                    if (ifrom > ito) {
                                                        filtreDialogBox();
                                                        break;
                                                    } else {
                                                        valeur.put("from4", ifrom);
                                                        valeur.put("to4", ito);

                                                        // test error number5
                                                        from = ((EditText) findViewById(R.id.txt_from5)).getText().toString();
                                                        to = ((EditText) findViewById(R.id.txt_to5)).getText().toString();
                                                        if ((from.equals("")) || (to.equals(""))) {
                                                            valeur.put("from5", -1);
                                                            valeur.put("to5", -1);
                                                        } else {
                                                            ifrom = Integer.valueOf(from).intValue();
                                                            ito = Integer.valueOf(to).intValue();
                                                            if (ifrom > ito) {
                                                                filtreDialogBox();
                                                                break;
                                                            } else {
                                                                valeur.put("from5", ifrom);
                                                                valeur.put("to5", ito);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when no range was rejected; setting bError to true here is
                        // what makes the block below return the result.
                        bError = true;
                    } catch (JSONException e) {
                        // A JSONException from put also sets bError, so the keys put before it are
                        // still returned.
                        bError = true;
                        e.printStackTrace();
                    }

                    if (bError) {
                        // The JSON goes back under the same extra key and in the same format that
                        // onCreate reads.
                        intent.putExtra("Settings_value", valeur.toString());
                        setResult(RFID_RESULT_NEW_VALUE, intent);
                        // finish returns control to the caller, which receives the code and the
                        // extra in its onActivityResult callback.
                        finish();//finishing activity
                    }
                    // back to home activity
                    break;
                // Cancel returns RFID_RESULT_CANCEL with no intent data, so any values typed in
                // the boxes are dropped.
                case R.id.btn_filtre_cancel:
                    setResult(RFID_RESULT_CANCEL);
                    finish();
                    break;
            }

        }
    };

    /**
     * Shows the filter_value_error message in an alert and is called whenever a row's from value
     * exceeds its to value. It changes no field and returns at once, so the rejected values stay
     * in the boxes.
     */
    private void filtreDialogBox() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(R.string.filter_value_error);
        builder1.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    // The OK button needs no action, because the dialog closes itself when the
                    // button is clicked.
                    public void onClick(DialogInterface dialog,
                                        int id) {
                    }
                });
        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }
}
