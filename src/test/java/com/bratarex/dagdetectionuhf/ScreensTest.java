/*
 * Tests each settings and input screen on its own. open builds a screen with JSON or values in its
 * intent; the test edits widgets and presses the confirm button; result and settings then read the
 * code and JSON the finishing screen set. When a screen opens a child, started builds that child
 * from the queued intent, and giveBack returns the child's result to the parent, as Android would.
 * MainActivityTest reuses these helpers.
 */
package com.bratarex.dagdetectionuhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static final String DAGLIVE = "{credential:'c1',apiurllocal:'192.168.1.5:8080',apiurl:'daglive.example.com',"
            + "use_cloud:true,companyname:'Club',use_daglive:true,id_prestation:'77'}";

    static <T extends Activity> T open(Class<T> c, String extra, String json) {
        return Robolectric.buildActivity(c, new Intent().putExtra(extra, json)).setup().get();
    }

    static Intent result(Activity a, int code) {
        ShadowActivity s = shadowOf(a);
        // Checking isFinishing first makes a screen that stayed open fail here, before its result
        // is read.
        assertTrue(a.isFinishing());
        assertEquals(code, s.getResultCode());
        return s.getResultIntent();
    }

    static JSONObject settings(Activity a, int code) throws Exception {
        return new JSONObject(result(a, code).getStringExtra("Settings_value"));
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lance l'activité que a a demandée, comme Android le ferait, et la renvoie. */
    static Activity started(Activity a, Class<? extends Activity> expected) {
        // The intent is only peeked, so giveBack can later take it; for the same child, started
        // must therefore run before giveBack.
        Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    /** Rend à a le résultat de l'activité qu'elle avait demandée. */
    static void giveBack(Activity a, Activity child) {
        ShadowActivity c = shadowOf(child);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, c.getResultCode(), c.getResultIntent());
    }

    @Test
    public void prestationReturnsInterTimeFromPicker() throws Exception {
        prestation a = open(prestation.class, "Settings_value", "{line_number:'3',reader_number:'9',use_time:true,use_chrono:false,"
                + "chrono_value:0,inter_time:125,enable_use_chrono:false,decrypt_mode:1,utcOffsetValue:0}");
        // An inter_time of 125 seconds shows as 00:02:05, and one minute more comes back as 185.
        assertEquals("00:02:05", text(a, R.id.chrono_inter));
        a.findViewById(R.id.btn_edit_inter).performClick();
        Activity picker = started(a, DAGTimePicker.class);
        assertEquals("00:02:05", text(picker, R.id.txt_time));
        picker.findViewById(R.id.btn_inc_minute).performClick();
        picker.findViewById(R.id.btn_record).performClick();
        giveBack(a, picker);
        assertEquals("00:03:05", text(a, R.id.chrono_inter));
        type(a, R.id.txt_presta_line_number, "4");
        a.findViewById(R.id.btn_presta_ok).performClick();
        JSONObject r = settings(a, prestation.PRESTATION_RESULT_NEW_VALUE);
        assertEquals(185, r.getInt("inter_time"));
        assertEquals("4", r.getString("line_number"));
        assertEquals("9", r.getString("reader_number"));
        assertEquals(1, r.getInt("decrypt_mode"));
        assertTrue(r.getBoolean("use_time"));
        // utcOffsetValue is given in the input but is not echoed in the result.
        assertFalse(r.has("utcOffsetValue"));
    }

    @Test
    public void configRfidReturnsEditedPower() throws Exception {
        config_rfid a = open(config_rfid.class, "Settings_value",
                "{short_range_pwr:18,long_range_pwr:24,pwr_mode:0,rfid_read_mode:0,rfid_read_duration:7}");
        ((SeekBar) a.findViewById(R.id.sb_pwr)).setProgress(22);
        // Moving the seek bar updates the label at once, with the dBm unit.
        assertEquals("22 dBm", text(a, R.id.txt_pwr));
        ((RadioButton) a.findViewById(R.id.rb_read_endless)).setChecked(true);
        a.findViewById(R.id.btn_rfid_ok).performClick();
        JSONObject r = settings(a, config_rfid.RFID_RESULT_NEW_VALUE);
        assertEquals(22, r.getInt("long_range_pwr"));
        assertEquals(18, r.getInt("short_range_pwr"));
        assertEquals(config_rfid.RFID_READ_ENDLESS, r.getInt("rfid_read_mode"));
        // Untouched settings are returned, with the read duration as the string "7".
        assertEquals("7", r.getString("rfid_read_duration"));
    }

    @Test
    public void configRfidPowerOutsideBoundsTakesDefaults() throws Exception {
        config_rfid a = open(config_rfid.class, "Settings_value",
                "{short_range_pwr:5,long_range_pwr:40,pwr_mode:1,rfid_read_mode:0,rfid_read_duration:1500}");
        // A short-range 5 and a long-range 40 are out of range and show as 16 and 26; a duration
        // of 1500 shows as 5.
        assertEquals("16 dBm", text(a, R.id.txt_pwr));
        assertEquals("5", text(a, R.id.txt_duree_rfid));
        ((RadioButton) a.findViewById(R.id.rb_lr_pwr)).setChecked(true);
        assertEquals("26 dBm", text(a, R.id.txt_pwr));
        a.findViewById(R.id.btn_rfid_ok).performClick();
        JSONObject r = settings(a, config_rfid.RFID_RESULT_NEW_VALUE);
        assertEquals(config_rfid.PWR_MODE_LONG_RANGE, r.getInt("pwr_mode"));
        assertEquals(16, r.getInt("short_range_pwr"));
    }

    @Test
    public void configSignalisationCopiesSoundAndReturnsModes() throws Exception {
        // Opening the screen writes the default sound to external storage, and its size above the
        // 44-byte WAV header shows it holds sample data.
        File wav = new File(Environment.getExternalStorageDirectory(), "DAGDetection/bib_default.wav");
        config_signalisation a = open(config_signalisation.class, "Settings_value",
                "{warning_mode:1,vibrator_mode:1,warning_custom_file:''}");
        assertTrue(wav.length() > 44);
        ((RadioButton) a.findViewById(R.id.rb_warning_none)).setChecked(true);
        a.findViewById(R.id.btn_warning_ok).performClick();
        JSONObject r = settings(a, config_signalisation.WARNING_RESULT_NEW_VALUE);
        // Modes come back as strings, and warning_level is 5 even though the input did not give
        // it.
        assertEquals("0", r.getString("warning_mode"));
        assertEquals("5", r.getString("warning_level"));
        assertEquals("1", r.getString("vibrator_mode"));
    }

    @Test
    public void configDagliveActionGoesThroughPassword() throws Exception {
        config_daglive a = open(config_daglive.class, "Settings_value", DAGLIVE);
        assertEquals("Prestation : 77", text(a, R.id.txtIDPrestation));
        Spinner sp = a.findViewById(R.id.dynamic_spinner);
        sp.setSelection(3);
        // Running the looper delivers the spinner's selection callback before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_daglive_ok).performClick();
        // With an action selected, OK opens PasswordActivity instead of finishing.
        assertFalse(a.isFinishing());
        Activity pwd = started(a, PasswordActivity.class);
        type(pwd, R.id.txtPassword, "<CONFIG_PASSWORD>");
        pwd.findViewById(R.id.btnSubmit).performClick();
        giveBack(a, pwd);
        JSONObject r = settings(a, config_daglive.DAGLIVE_RESULT_NEW_VALUE);
        assertEquals(3, r.getInt("action_daglive"));
        assertEquals("c1", r.getString("credential"));
        assertEquals("daglive.example.com", r.getString("apiurl"));
        // With the right password the screen finishes with the chosen action and the other
        // settings, but without id_prestation.
        assertFalse(r.has("id_prestation"));
    }

    @Test
    public void configDagliveWrongPasswordReturnsNothing() {
        config_daglive a = open(config_daglive.class, "Settings_value", DAGLIVE);
        ((Spinner) a.findViewById(R.id.dynamic_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_daglive_ok).performClick();
        Activity pwd = started(a, PasswordActivity.class);
        type(pwd, R.id.txtPassword, "1234");
        pwd.findViewById(R.id.btnSubmit).performClick();
        giveBack(a, pwd);
        // A wrong password leaves the screen open with no result.
        assertFalse(a.isFinishing());
    }

    @Test
    public void configDagliveUrlCheck() throws Exception {
        config_daglive a = open(config_daglive.class, "Settings_value", DAGLIVE);
        type(a, R.id.txtAPIUrlCloud, "not a url");
        // An invalid cloud URL keeps the screen open.
        a.findViewById(R.id.btn_daglive_ok).performClick();
        assertFalse(a.isFinishing());
        type(a, R.id.txtAPIUrlCloud, "daglive.example.com");
        a.findViewById(R.id.btn_daglive_ok).performClick();
        JSONObject r = settings(a, config_daglive.DAGLIVE_RESULT_NEW_VALUE);
        assertEquals("http://daglive.example.com", r.getString("apiurl"));
        assertEquals(0, r.getInt("action_daglive"));
        assertTrue(r.getBoolean("use_cloud"));
    }

    static String bounds(int from1, int to1) {
        // -1 marks a range that is not in use.
        return "{from1:" + from1 + ",to1:" + to1 + ",from2:-1,to2:-1,from3:-1,to3:-1,from4:-1,to4:-1,from5:-1,to5:-1}";
    }

    @Test
    public void filtreDossardReturnsRanges() throws Exception {
        activity_filtre_dossard a = open(activity_filtre_dossard.class, "Settings_value", bounds(10, 20));
        assertEquals("10", text(a, R.id.txt_from1));
        // A -1 bound shows as an empty field.
        assertEquals("", text(a, R.id.txt_from2));
        type(a, R.id.txt_from2, "100");
        type(a, R.id.txt_to2, "150");
        type(a, R.id.txt_from4, "7");
        type(a, R.id.txt_to4, "8");
        a.findViewById(R.id.btn_filtre_ok).performClick();
        JSONObject r = settings(a, activity_filtre_dossard.RFID_RESULT_NEW_VALUE);
        assertEquals(10, r.getInt("from1"));
        assertEquals(150, r.getInt("to2"));
        assertEquals(-1, r.getInt("from3"));
        // The expected -1 for from4 shows that the 7–8 typed into range 4 is not kept.
        assertEquals(-1, r.getInt("from4"));
    }

    @Test
    public void filtreDossardReversedRangeKeepsScreenOpen() {
        activity_filtre_dossard a = open(activity_filtre_dossard.class, "Settings_value", bounds(-1, -1));
        type(a, R.id.txt_from1, "30");
        type(a, R.id.txt_to1, "20");
        // A from bound above its to bound keeps the screen open.
        a.findViewById(R.id.btn_filtre_ok).performClick();
        assertFalse(a.isFinishing());
    }

    @Test
    public void infoShowsValues() {
        info a = open(info.class, "Settings_value", "{ip:'192.168.0.4',device_id:'abc',licence:'L1',version_ext:3}");
        assertEquals("192.168.0.4", text(a, R.id.txt_IP));
        assertEquals("abc", text(a, R.id.txt_device_id));
        assertEquals("L1", text(a, R.id.txt_licence));
        // The version shown is the app version followed by a slash and version_ext.
        assertEquals("B-2.5.14/3", text(a, R.id.txt_version));
    }

    @Test
    public void setupReturnsLineAndReader() throws Exception {
        SetupActivity a = open(SetupActivity.class, "Settings_value", "{credential:'c',companyname:'Club',linenumber:'2',idreader:'5'}");
        assertEquals("B-2.5.14", text(a, R.id.txtVersion));
        type(a, R.id.txtIDReader, "6");
        a.findViewById(R.id.btnOK).performClick();
        JSONObject r = settings(a, Activity.RESULT_OK);
        // The result field is "none", and fields that were not edited, such as credential, come
        // back unchanged.
        assertEquals("none", r.getString("result"));
        assertEquals("2", r.getString("linenumber"));
        assertEquals("6", r.getString("idreader"));
        assertEquals("c", r.getString("credential"));
    }

    static String keypad(String... keys) {
        // Each key name is turned into the view id "btn" plus the name, looked up through the
        // resources.
        saisiedossard a = open(saisiedossard.class, "UTC_value", "{utcOffsetValue:0}");
        for (String k : keys)
            a.findViewById(a.getResources().getIdentifier("btn" + k, "id", a.getPackageName())).performClick();
        return result(a, Activity.RESULT_OK).getStringExtra("Label_value");
    }

    @Test
    public void saisieDossardReturnsTypedBib() {
        // Cancel removes only the last digit, so 4, 2, 1 then Cancel gives 42.
        assertEquals("42", keypad("Quatre", "Deux", "Un", "Cancel", "Valid"));
    }

    @Test
    public void saisieDossardCancelAndSimulation() {
        // Validating with nothing typed, or closing after typing, both return CANCEL.
        assertEquals("CANCEL", keypad("Valid"));
        assertEquals("CANCEL", keypad("Un", "Close"));
        // Ten Cancel presses with nothing typed, then Valid, give SIMULATION.
        String[] keys = new String[11];
        java.util.Arrays.fill(keys, "Cancel");
        keys[10] = "Valid";
        assertEquals("SIMULATION", keypad(keys));
        // Putting a digit in place of one Cancel leaves nine presses and an empty entry, so the
        // result is CANCEL.
        keys[5] = "Un";
        assertEquals("CANCEL", keypad(keys));
    }

    @Test
    public void searchListsStoredPassagesOfTypedBib() {
        TransmissionBDD bdd = new TransmissionBDD(org.robolectric.RuntimeEnvironment.getApplication());
        bdd.open();
        // Three passages for prestation 77, two of them for bib 42 and one for bib 7.
        bdd.insertTransmission(new Transmission("1;0000042;9;10:15:02;18/12/2026", 0, "", "", 77, 0, 3));
        bdd.insertTransmission(new Transmission("2;0000007;9;10:16:00;18/12/2026", 0, "", "", 77, 0, 3));
        bdd.insertTransmission(new Transmission("3;0000042;9;11:00:00;18/12/2026", 0, "", "", 77, 0, 3));
        bdd.close();
        search a = open(search.class, "search_value", "{bib:'7',idPrestation:'77',count:0,occurrence:''}");
        assertEquals(a.getString(R.string.no_occurrence) + "7", text(a, R.id.txtTitreHisto));
        a.findViewById(R.id.btnManualSearch).performClick();
        Activity pad = started(a, saisiedossard.class);
        pad.findViewById(R.id.btnQuatre).performClick();
        pad.findViewById(R.id.btnDeux).performClick();
        pad.findViewById(R.id.btnValid).performClick();
        giveBack(a, pad);
        assertTrue(text(a, R.id.txtTitreHisto).startsWith("2" + a.getString(R.string.bib_occurrence) + "42"));
        // Each match is listed as "#" plus the passage number, the time, the date and 0, in
        // insertion order.
        assertEquals("#1\t\t10:15:02\t\t18/12/2026\t0\n#3\t\t11:00:00\t\t18/12/2026\t0\n", text(a, R.id.txtHisto));
    }

    @Test
    public void timePickerWrapsAround() {
        // Starting from 23:00:59, the hour wraps to 00, the minute goes back from 0 to 59 and the
        // second wraps to 00 without carrying, giving 00:59:00.
        Intent i = new Intent().putExtra("start_Hvalue", 23).putExtra("start_Mvalue", 0).putExtra("start_Svalue", 59);
        DAGTimePicker a = Robolectric.buildActivity(DAGTimePicker.class, i).setup().get();
        a.findViewById(R.id.btn_inc_hour).performClick();
        a.findViewById(R.id.btn_dec_minute).performClick();
        a.findViewById(R.id.btn_inc_seconde).performClick();
        assertEquals("00:59:00", text(a, R.id.txt_time));
        // With overflow enabled the hour goes past 23 to 24; after a reset, decreasing the hour
        // from 0 wraps to 999.
        i.putExtra("enable_overflow", true);
        a = Robolectric.buildActivity(DAGTimePicker.class, i).setup().get();
        a.findViewById(R.id.btn_inc_hour).performClick();
        assertEquals("24:00:59", text(a, R.id.txt_time));
        a.findViewById(R.id.btn_raz).performClick();
        a.findViewById(R.id.btn_dec_hour).performClick();
        assertEquals("999:00:00", text(a, R.id.txt_time));
        // Cancel sets the cancel code and leaves no result intent.
        a.findViewById(R.id.btn_cancel).performClick();
        assertEquals(DAGTimePicker.DAG_TIME_PICKER_RESULT_CANCEL, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void blueDagSettingsShowsLayoutAndMenu() {
        // Only checks that the screen builds, that its content view exists and that the options
        // menu is created.
        BlueDAGSettings a = Robolectric.buildActivity(BlueDAGSettings.class).setup().get();
        assertTrue(a.onCreateOptionsMenu(new RoboMenu(a)));
        assertTrue(a.getWindow().getDecorView().findViewById(android.R.id.content) != null);
    }
}
