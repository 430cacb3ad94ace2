/*
 * Keeps every setting in one JSON object that is stored as a single string in shared preferences.
 * Each settings screen gets a copy of it, and the keys it returns are merged back in and saved. A
 * bib typed on the keyboard comes back from the entry screen and goes through the range filter and
 * the inter-passage check. It is then written to the transmission table, reported to the shared
 * LLRP server and, when enabled, uploaded to DAGlive. Settings must be loaded before InterPassage
 * is built, because it reads "inter_time". LLRP broadcasts update the status line and switch
 * timing to the reader's chrono.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import dag.LLRP;

/**
 * Ecran principal : garde les réglages de tous les écrans, enregistre les passages saisis au
 * clavier, les transmet à DAGlive et au client LLRP, et démarre le service BlueDAG.
 */
public class MainActivity extends Activity {

    /**
     * Preference file name; the whole settings JSON lives under the single key "Settings_value" in
     * it.
     */
    public static final String PREFS_NAME = "DAGDetection";
    /**
     * Name given to the BlueDAG service as the "BLUEDAGNAME" extra when the toggle button starts
     * it.
     */
    public static final String BLUEDAG_NAME = "BlueDAG";

    /**
     * Request codes route results in onActivityResult: CONFIG_SAISIE and CONFIG_SETUP have their
     * own branches, and every other code goes through the generic merge of returned keys.
     */
    private static final int CONFIG_PRESTATION = 1;
    private static final int CONFIG_RFID = 2;
    private static final int CONFIG_SIGNALISATION = 3;
    private static final int CONFIG_DAGLIVE = 4;
    private static final int CONFIG_FILTRE = 5;
    private static final int CONFIG_INFO = 6;
    private static final int CONFIG_SETUP = 7;
    private static final int CONFIG_SEARCH = 8;
    private static final int CONFIG_SAISIE = 9;
    private static final int CONFIG_BLUEDAG = 10;

    /**
     * Le serveur LLRP écoute le port 5084 : un seul par processus.
     */
    private static LLRP mLLRP;

    /**
     * In-memory settings; every change here is followed by saveSettings so the stored string
     * matches.
     */
    private JSONObject settings;
    private TransmissionBDD bdd;
    private InterPassage interPassage;
    /**
     * -1 until a passage has been accepted; the search screen then gets an empty bib.
     */
    private int nLastBib = -1;
    /**
     * Flipped on each press of the BlueDAG button, so it reflects only the starts and stops made
     * through this activity instance.
     */
    private boolean bBlueDAGStarted = false;

    private TextView mTxtStatus;
    private TextView mTxtLastPassage;
    private Button mBlueDAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before the InterPassage construction below, which reads "inter_time" from these
        // settings.
        settings = loadSettings();

        bdd = new TransmissionBDD(this);
        // Opened here and closed in onDestroy; every database call in this class relies on it
        // being open.
        bdd.open();
        interPassage = new InterPassage(settings.optInt("inter_time"));
        // Static so that a recreated activity reuses the server already created in this process
        // instead of building a second one.
        if (mLLRP == null)
            mLLRP = new LLRP(this);

        IntentFilter filter = new IntentFilter(LLRP.DAG_LLRP);
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRecvLLRP, filter);

        mTxtStatus = (TextView) findViewById(R.id.txt_status);
        mTxtLastPassage = (TextView) findViewById(R.id.txt_last_passage);
        mBlueDAG = (Button) findViewById(R.id.btn_bluedag);

        int[] buttons = {R.id.btn_prestation, R.id.btn_rfid, R.id.btn_signalisation, R.id.btn_daglive,
                R.id.btn_filtre, R.id.btn_search, R.id.btn_info, R.id.btn_setup, R.id.btn_bluedag_settings,
                R.id.btn_saisie, R.id.btn_bluedag};
        // All buttons share one listener, which picks its action from the clicked view's id.
        for (int id : buttons)
            findViewById(id).setOnClickListener(setScreenOnClicklistener);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRecvLLRP);
        bdd.close();
        super.onDestroy();
    }

    // Réglages : un seul JSON, rempli au premier lancement avec les valeurs par défaut des écrans
    private JSONObject loadSettings() {
        // Null means nothing has been saved yet, so the defaults below are built; they are stored
        // only once saveSettings first runs.
        String value = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("Settings_value", null);
        try {
            if (value != null)
                return new JSONObject(value);
            JSONObject s = new JSONObject();
            // Defaults come from each screen's own constants so that first-launch values match
            // what those screens use.
            s.put("line_number", 0).put("reader_number", 0)
                    .put("use_time", prestation.USE_TIME_SYSTEM_DEFAULT).put("use_chrono", prestation.USE_CHRONO_DEFAULT)
                    .put("chrono_value", prestation.CHRONO_DEFAULT).put("inter_time", prestation.DUREE_INTERPASSAGE_DEFAULT)
                    .put("enable_use_chrono", false).put("decrypt_mode", 0).put("utcOffsetValue", 0);
            s.put("short_range_pwr", config_rfid.SHORT_RANGE_PWR_DEFAULT).put("long_range_pwr", config_rfid.LONG_RANGE_PWR_DEFAULT)
                    .put("pwr_mode", config_rfid.POWER_MODE_DEFAULT).put("rfid_read_mode", config_rfid.RFID_READ_MODE_DEFAULT)
                    .put("rfid_read_duration", config_rfid.RFID_READ_DURATION_DEFAULT);
            s.put("warning_mode", config_signalisation.WARNING_MODE_DEFAULT).put("warning_level", config_signalisation.WARNING_LEVEL_DEFAULT)
                    .put("vibrator_mode", 0).put("warning_custom_file", config_signalisation.WARNING_PATH_DEFAULT);
            s.put("credential", "").put("companyname", "").put("apiurl", "").put("apiurllocal", "")
                    .put("use_cloud", false).put("use_daglive", config_daglive.USE_DAGLIVE_DEFAULT).put("id_prestation", 0);
            // Five bib ranges; -1 at either end marks a range as unset, which InFilter skips.
            for (int i = 1; i <= 5; i++)
                s.put("from" + i, -1).put("to" + i, -1);
            s.put("version_ext", 0);
            return s;
        } catch (JSONException e) {
            // Wrapped as unchecked so that callers need not handle a parse or put failure, which
            // leaves the activity without settings.
            throw new IllegalStateException(e);
        }
    }

    private void saveSettings() {
        // apply writes asynchronously; the in-memory object is already current.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("Settings_value", settings.toString()).apply();
    }

    private void openScreen(Class<?> screen, int requestCode, String extra, JSONObject value) {
        Intent intent = new Intent(this, screen);
        // The JSON travels as a string extra; the request code decides how onActivityResult treats
        // the reply.
        intent.putExtra(extra, value.toString());
        startActivityForResult(intent, requestCode);
    }

    private View.OnClickListener setScreenOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Copied by re-parsing so the extra keys added for the info and setup screens
                // never reach the saved settings.
                JSONObject value = new JSONObject(settings.toString());
                switch (v.getId()) {
                    case R.id.btn_prestation:
                        openScreen(prestation.class, CONFIG_PRESTATION, "Settings_value", value);
                        break;
                    case R.id.btn_rfid:
                        openScreen(config_rfid.class, CONFIG_RFID, "Settings_value", value);
                        break;
                    case R.id.btn_signalisation:
                        openScreen(config_signalisation.class, CONFIG_SIGNALISATION, "Settings_value", value);
                        break;
                    case R.id.btn_daglive:
                        openScreen(config_daglive.class, CONFIG_DAGLIVE, "Settings_value", value);
                        break;
                    case R.id.btn_filtre:
                        openScreen(activity_filtre_dossard.class, CONFIG_FILTRE, "Settings_value", value);
                        break;
                    case R.id.btn_info:
                        value.put("ip", mLLRP.getIpAddress());
                        value.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        value.put("licence", settings.getString("credential"));
                        openScreen(info.class, CONFIG_INFO, "Settings_value", value);
                        break;
                    case R.id.btn_setup:
                        // getString returns numeric values as text, so the int line and reader
                        // numbers are passed to the setup screen as strings.
                        value.put("linenumber", settings.getString("line_number"));
                        value.put("idreader", settings.getString("reader_number"));
                        openScreen(SetupActivity.class, CONFIG_SETUP, "Settings_value", value);
                        break;
                    case R.id.btn_search:
                        // The bib is zero-padded to seven digits to match the passage record built
                        // in Passage; for example, 42 becomes "0000042".
                        String occurrence = bdd.searchTransmission(settings.getString("id_prestation"), String.format("%07d", nLastBib));
                        JSONObject search = new JSONObject();
                        search.put("bib", nLastBib < 0 ? "" : String.valueOf(nLastBib)).put("idPrestation", settings.getString("id_prestation"));
                        // An empty result is counted as 0 because "".split("\n") yields one empty
                        // element and would give a count of 1.
                        search.put("count", occurrence.equals("") ? 0 : occurrence.split("\n").length).put("occurrence", occurrence);
                        openScreen(search.class, CONFIG_SEARCH, "search_value", search);
                        break;
                    case R.id.btn_saisie:
                        JSONObject utc = new JSONObject();
                        utc.put("utcOffsetValue", settings.getLong("utcOffsetValue"));
                        // The entry screen receives only the UTC offset, under its own extra name.
                        openScreen(saisiedossard.class, CONFIG_SAISIE, "UTC_value", utc);
                        break;
                    case R.id.btn_bluedag_settings:
                        // No settings are passed; any reply still reaches the default branch of
                        // onActivityResult.
                        startActivityForResult(new Intent(MainActivity.this, BlueDAGSettings.class), CONFIG_BLUEDAG);
                        break;
                    case R.id.btn_bluedag:
                        Intent service = new Intent(MainActivity.this, BlueDAGSettings.BlueDAGService.class);
                        if (bBlueDAGStarted) {
                            stopService(service);
                        } else {
                            service.putExtra("BLUEDAGNAME", BLUEDAG_NAME);
                            startService(service);
                        }
                        bBlueDAGStarted = !bBlueDAGStarted;
                        mBlueDAG.setText(bBlueDAGStarted ? "Arrêter BlueDAG" : "Démarrer BlueDAG");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case CONFIG_SAISIE:
                    // A missing reply is treated like a cancel; "SIMULATION" replies are also not
                    // recorded as passages.
                    String bib = data == null ? "CANCEL" : data.getStringExtra("Label_value");
                    if (resultCode == RESULT_OK && !bib.equals("CANCEL") && !bib.equals("SIMULATION"))
                        Passage(bib);
                    break;
                case CONFIG_SETUP:
                    if (resultCode == RESULT_OK) {
                        // The credential, line and reader number are kept only when the setup
                        // screen reports "result" as "none".
                        JSONObject setup = new JSONObject(data.getStringExtra("Settings_value"));
                        if (setup.getString("result").equals("none")) {
                            settings.put("credential", setup.getString("credential"));
                            settings.put("line_number", setup.getString("linenumber"));
                            settings.put("reader_number", setup.getString("idreader"));
                            saveSettings();
                        }
                    }
                    break;
                default:
                    // Tous les écrans de réglage rendent leurs clés avec le code 3
                    if (resultCode == prestation.PRESTATION_RESULT_NEW_VALUE && data != null) {
                        JSONObject result = new JSONObject(data.getStringExtra("Settings_value"));
                        // L'action DAGlive s'applique aux passages enregistrés, elle n'est pas gardée
                        int action = result.optInt("action_daglive");
                        result.remove("action_daglive");
                        switch (action) {
                            case 1:
                                bdd.setAllTransmission(1);
                                break;
                            case 2:
                                bdd.setAllTransmission(0);
                                break;
                            case 3:
                                bdd.deleteAllTransmission();
                                break;
                        }
                        // Returned keys overwrite existing ones; keys the screen did not return
                        // keep their current value.
                        Iterator<String> keys = result.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            settings.put(key, result.get(key));
                        }
                        saveSettings();
                        // InterPassage holds its own copy of the delay, so it is updated only when
                        // the prestation screen, which edits "inter_time", replies.
                        if (requestCode == CONFIG_PRESTATION)
                            interPassage.ChangeInterPassage(settings.getInt("inter_time"));
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Vrai si aucune plage n'est fixée, ou si l'une d'elles contient le dossard
    private boolean InFilter(int bib) throws JSONException {
        // With range 1 set to 100–200 and the rest unset, bib 150 returns true, bib 50 returns
        // false, and with no range set every bib passes.
        boolean bSet = false;
        for (int i = 1; i <= 5; i++) {
            int from = settings.getInt("from" + i);
            int to = settings.getInt("to" + i);
            if (from == -1 || to == -1)
                continue;
            if (bib >= from && bib <= to)
                return true;
            bSet = true;
        }
        return !bSet;
    }

    /**
     * Un dossard saisi au clavier : un passage, filtré puis enregistré et transmis.
     */
    private void Passage(String bib) throws JSONException {
        int nBib = Integer.valueOf(bib);
        // Clé de l'inter-passage : le numéro sans zéros de tête, "042" et "42" sont le même dossard
        String key = String.valueOf(nBib);
        // The filter runs first; the bib is then recorded as seen, so typing the same bib again
        // within the inter-passage delay is dropped.
        if (!InFilter(nBib) || interPassage.RechercheInterpassage(key))
            return;
        interPassage.InsertInterPassage(key);

        Calendar now = Calendar.getInstance();
        // The rank counts every row in the table, whatever their prestation, plus one.
        int rank = bdd.getSelectCountRaw("SELECT COUNT(*) FROM transmission") + 1;
        String sTime = new SimpleDateFormat("HH:mm:ss").format(now.getTime());
        // For rank 5, bib 42 and reader 3 at 12:00:01, the record is "5;0000042;3;12:00:01;"
        // followed by the local date as dd/MM/yyyy.
        String trame = rank + ";" + String.format("%07d", nBib) + ";" + settings.getString("reader_number") + ";"
                + sTime + ";" + new SimpleDateFormat("dd/MM/yyyy").format(now.getTime());
        bdd.insertTransmission(new Transmission(trame, 0, Common.GetUTCdatetimeAsString(), null,
                settings.getInt("id_prestation"), 0, settings.getInt("line_number")));
        // LLRP gets the unpadded bib and the local time of entry.
        mLLRP.AddReport(key, now);

        if (settings.getInt("warning_mode") != 0) {
            try {
                // Failures are swallowed so that a sound problem never stops the passage from
                // being recorded or sent.
                MediaPlayer.create(this, R.raw.bib_default).start();
            } catch (Exception e) {
            }
        }
        if (settings.getInt("vibrator_mode") != 0)
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300L);

        // Updated only for accepted passages, so the search screen always looks up the last one
        // recorded.
        nLastBib = nBib;
        mTxtLastPassage.setText("Dernier passage : " + nBib + " à " + sTime);

        if (settings.getBoolean("use_daglive"))
            SendDAGlive();
    }

    private static String Escape(String value) {
        // Replaces "&" and "=" so that a value cannot split the key=value pairs of the request
        // body; for example, "a=b&c" becomes "a/0x3db/0x26c".
        return value.replace("&", "/0x26").replace("=", "/0x3d");
    }

    /**
     * Envoie à DAGlive les passages non transmis de la prestation ; marqués envoyés si tout va bien.
     */
    private void SendDAGlive() throws JSONException {
        // "use_cloud" chooses between the remote and the local DAGlive address.
        String url = settings.getBoolean("use_cloud") ? settings.getString("apiurl") : settings.getString("apiurllocal");
        String idPrestation = settings.getString("id_prestation");
        String params = "credential=" + Escape(settings.getString("credential"))
                + "&companyname=" + Escape(settings.getString("companyname"))
                + "&idprestation=" + Escape(idPrestation)
                + "&data=" + Escape(bdd.getTransmissionToSend(idPrestation));
        // The request runs asynchronously through ApiDAG, and its callback fires only after
        // Passage has returned.
        new ApiDAG(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Boolean statut, String Message, String retour) {
                if (!statut)
                    bdd.setAllTransmission(1);
            }
        }).execute("POST", "daglive", url, params);
    }

    private final BroadcastReceiver mRecvLLRP = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            if (LLRP.DAG_LLRP_STATUS.equals(event)) {
                // A status broadcast without a status extra is shown as disconnected.
                boolean bConnected = intent.getIntExtra("status", LLRP.DECONNECTED) == LLRP.CONNECTED;
                mTxtStatus.setText(bConnected ? "LLRP : connecté" : "LLRP : déconnecté");
            } else if (LLRP.DAG_READER_CONFIG.equals(event)) {
                try {
                    // A reader configuration broadcast switches timing to the reader's chrono and
                    // saves at once; a missing chrono extra stores 0.
                    settings.put("chrono_value", intent.getLongExtra("chrono", 0));
                    settings.put("use_chrono", true).put("use_time", false).put("enable_use_chrono", true);
                    saveSettings();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
