/*
 * End-to-end tests of MainActivity under Robolectric. The tests click each button, check the JSON
 * settings that MainActivity passes to the screen it opens, and feed results back through the
 * shadow activity. Passages entered through the keypad result are then checked in the
 * TransmissionBDD store, in the LLRP report an LlrpClient receives, and in the form sent to a
 * local HTTP server on the api path. The started, giveBack, type and text helpers from ScreensTest
 * drive the real child screens when a test needs them.
 */
package com.bratarex.dagdetectionuhf;

import static com.bratarex.dagdetectionuhf.ScreensTest.giveBack;
import static com.bratarex.dagdetectionuhf.ScreensTest.started;
import static com.bratarex.dagdetectionuhf.ScreensTest.text;
import static com.bratarex.dagdetectionuhf.ScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicReference;

import dag.LlrpClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity is built from the package's launcher intent, and setup() takes it through
        // create, start and resume so that its buttons work.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Ouvre l'écran du bouton et renvoie l'intention que MainActivity lui donne. */
    static Intent click(Activity main, int button) {
        main.findViewById(button).performClick();
        // Peeking leaves the intent queued, so answer and giveBack can still take it with getNext
        // afterwards.
        return shadowOf(main).peekNextStartedActivityForResult().intent;
    }

    static JSONObject settingsOf(Intent i) throws Exception {
        // Each settings screen gets its JSON as a string under "Settings_value".
        return new JSONObject(i.getStringExtra("Settings_value"));
    }

    /** Rend à MainActivity un résultat de l'écran ouvert par le bouton. */
    static void answer(Activity main, int button, int code, String extra, String value) {
        click(main, button);
        ShadowActivity s = shadowOf(main);
        // Taking the intent with getNext empties the queue, so the next click's intent is the one
        // the next peek sees.
        s.receiveResult(s.getNextStartedActivityForResult().intent, code, new Intent().putExtra(extra, value));
    }

    static void setSettings(Activity main, String json) {
        answer(main, R.id.btn_prestation, 3, "Settings_value", json);
    }

    static void keypad(Activity main, String bib) {
        // The bib is returned the same way saisiedossard returns it: RESULT_OK with the text under
        // "Label_value".
        answer(main, R.id.btn_saisie, Activity.RESULT_OK, "Label_value", bib);
    }

    /**
     * The caller must close the returned store.
     */
    static TransmissionBDD store() {
        TransmissionBDD bdd = new TransmissionBDD(RuntimeEnvironment.getApplication());
        bdd.open();
        return bdd;
    }

    static int rows() {
        TransmissionBDD bdd = store();
        int n = bdd.getSelectCountRaw("SELECT COUNT(*) FROM transmission");
        bdd.close();
        return n;
    }

    @Test
    public void startOpensEachScreenWithSettings() throws Exception {
        MainActivity main = launch().get();
        JSONObject s = settingsOf(click(main, R.id.btn_prestation));
        // Defaults on a first launch: an inter time of 120 seconds and -1 for the bounds of unused
        // bib ranges.
        assertEquals(120, s.getInt("inter_time"));
        assertEquals(-1, s.getInt("to5"));
        assertEquals(26, settingsOf(click(main, R.id.btn_rfid)).getInt("long_range_pwr"));
        assertEquals(1, settingsOf(click(main, R.id.btn_signalisation)).getInt("warning_mode"));
        assertEquals(false, settingsOf(click(main, R.id.btn_daglive)).getBoolean("use_daglive"));
        assertEquals(-1, settingsOf(click(main, R.id.btn_filtre)).getInt("from1"));
        // ANDROID_ID is set before the click because the info screen's device_id is read at the
        // time of the click.
        android.provider.Settings.Secure.putString(main.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "d1");
        JSONObject info = settingsOf(click(main, R.id.btn_info));
        assertEquals("d1", info.getString("device_id"));
        assertTrue(info.has("ip") && info.has("licence"));
        assertEquals("0", settingsOf(click(main, R.id.btn_setup)).getString("idreader"));
        // The keypad gets the UTC offset under "UTC_value", and the search screen gets its JSON
        // under "search_value".
        assertEquals(0, new JSONObject(click(main, R.id.btn_saisie).getStringExtra("UTC_value")).getLong("utcOffsetValue"));
        assertEquals("", new JSONObject(click(main, R.id.btn_search).getStringExtra("search_value")).getString("occurrence"));
        assertEquals(BlueDAGSettings.class.getName(), click(main, R.id.btn_bluedag_settings).getComponent().getClassName());
        // The first click starts the BlueDAG service with its name extra; the second stops it and
        // resets the button label.
        main.findViewById(R.id.btn_bluedag).performClick();
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals("BlueDAG", service.getStringExtra("BLUEDAGNAME"));
        main.findViewById(R.id.btn_bluedag).performClick();
        assertEquals("Démarrer BlueDAG", text(main, R.id.btn_bluedag));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void settingsRoundTripSurvivesRestart() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        // Power is changed through the RFID screen and line and reader through the setup screen;
        // then the activity is destroyed and relaunched, and the new instance must offer the saved
        // values.
        main.findViewById(R.id.btn_rfid).performClick();
        Activity rfid = started(main, config_rfid.class);
        ((SeekBar) rfid.findViewById(R.id.sb_pwr)).setProgress(20);
        rfid.findViewById(R.id.btn_rfid_ok).performClick();
        giveBack(main, rfid);
        main.findViewById(R.id.btn_setup).performClick();
        Activity setup = started(main, SetupActivity.class);
        type(setup, R.id.txtLineNumber, "3");
        type(setup, R.id.txtIDReader, "8");
        setup.findViewById(R.id.btnOK).performClick();
        giveBack(main, setup);
        c.pause().stop().destroy();

        MainActivity again = launch().get();
        assertEquals(20, settingsOf(click(again, R.id.btn_rfid)).getInt("long_range_pwr"));
        JSONObject p = settingsOf(click(again, R.id.btn_prestation));
        // Line and reader entered on the setup screen come back to the prestation screen as
        // line_number and reader_number.
        assertEquals("3", p.getString("line_number"));
        assertEquals("8", p.getString("reader_number"));
    }

    @Test
    public void passageFromKeypadIsStoredReportedAndFound() throws Exception {
        MainActivity main = launch().get();
        // The JSON uses unquoted keys and single quotes, which org.json's parser accepts.
        setSettings(main, "{reader_number:'9',line_number:'2'}");
        try (LlrpClient llrp = new LlrpClient()) {
            assertEquals(63, LlrpClient.type(llrp.read()));
            assertEquals("LLRP : connecté", text(main, R.id.txt_status));
            keypad(main, "42");

            TransmissionBDD bdd = store();
            String row = bdd.getTransmission("0");
            bdd.close();
            assertTrue(row, row.matches("2\t1;0000042;9;\\d\\d:\\d\\d:\\d\\d;\\d\\d/\\d\\d/\\d{4}\t0\n"));
            assertTrue(text(main, R.id.txt_last_passage).contains("42"));

            // Sending message type 60 brings a report of type 61, with the bib encoded in bytes 20
            // to 23.
            llrp.send(60);
            byte[] report = llrp.read();
            assertEquals(61, LlrpClient.type(report));
            assertEquals(42, Common.decodeDossard(java.util.Arrays.copyOfRange(report, 20, 24)));
        }
        main.findViewById(R.id.btn_search).performClick();
        search s = (search) started(main, search.class);
        // The title starts with one occurrence of bib 42, matching the single passage stored
        // above.
        assertTrue(text(s, R.id.txtTitreHisto).startsWith("1" + s.getString(R.string.bib_occurrence) + "42"));
        assertTrue(text(s, R.id.txtHisto).startsWith("#1\t\t"));
    }

    @Test
    public void passageRulesDropWhatIsNotRecorded() {
        MainActivity main = launch().get();
        // The SIMULATION and CANCEL labels never create a row.
        keypad(main, "SIMULATION");
        keypad(main, "CANCEL");
        assertEquals(0, rows());
        keypad(main, "7");
        // "07" and "7" both pad to 0000007, and within the default 120-second inter time the
        // second passage is dropped.
        keypad(main, "07");
        assertEquals(1, rows());
        // With ranges 10–20 and 30–40 and an inter time of 0, bib 25 is outside both ranges and
        // dropped, while 35 and the bound 10 are kept, giving 3 rows.
        setSettings(main, "{from1:10,to1:20,from2:30,to2:40,from3:-1,to3:-1,inter_time:0}");
        keypad(main, "25");
        keypad(main, "35");
        keypad(main, "10");
        assertEquals(3, rows());
    }

    /**
     * The server answers only the api path with the given code; it stores the URL-decoded body in
     * an AtomicReference so the test thread can read what the server thread wrote.
     */
    static HttpServer server(int code, AtomicReference<String> body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", ex -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(b);
            body.set(URLDecoder.decode(b.toString("UTF-8"), "UTF-8"));
            ex.sendResponseHeaders(code, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        return server;
    }

    static String daglive(HttpServer server) {
        // The credential contains & and =, and use_cloud is false, so the local URL pointing at
        // the test server is the one used.
        return "{use_daglive:true,use_cloud:false,apiurllocal:'http://127.0.0.1:" + server.getAddress().getPort()
                + "/api',credential:'a&b=c',companyname:'Club',id_prestation:5,line_number:'1'}";
    }

    @Test
    public void passageIsSentToDagliveAndMarkedSent() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = server(200, body);
        try {
            MainActivity main = launch().get();
            answer(main, R.id.btn_daglive, config_daglive.DAGLIVE_RESULT_NEW_VALUE, "Settings_value", daglive(server));
            keypad(main, "123");
            // The wait ends when nothing is left to send for prestation 5, which happens only once
            // the 200 reply marks the row sent.
            LlrpClient.idleUntil(() -> store().getTransmissionToSend("5").isEmpty());
            String sent = body.get();
            assertTrue(sent, sent.startsWith("credential=a&b=c&companyname=Club&idprestation=5&data=1\t1;0000123;0;"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedSendLeavesRowsUnsent() throws Exception {
        HttpServer server = server(200, new AtomicReference<>());
        // The server is stopped but its port stays in the settings, so every send to it fails.
        server.stop(0);
        MainActivity main = launch().get();
        answer(main, R.id.btn_daglive, 3, "Settings_value", daglive(server));
        // No store change marks the end of a failed send, so the test counts finished tasks in the
        // AsyncTask pool and then runs the main looper so the completion callback is delivered.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        keypad(main, "123");
        LlrpClient.idleUntil(() -> pool.getCompletedTaskCount() > done);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(store().getTransmissionToSend("5").contains(";0000123;"));
    }

    @Test
    public void dagliveActionsApplyToStore() {
        MainActivity main = launch().get();
        keypad(main, "1");
        keypad(main, "2");
        answer(main, R.id.btn_daglive, 3, "Settings_value", "{action_daglive:1}");
        // After action 1 nothing is pending for prestation 0, action 2 makes both rows pending
        // again in order, and action 3 deletes every row.
        assertEquals("", store().getTransmissionToSend("0"));
        answer(main, R.id.btn_daglive, 3, "Settings_value", "{action_daglive:2}");
        assertTrue(store().getTransmissionToSend("0").matches("0\t1;0000001;.*\n0\t2;0000002;.*\n"));
        answer(main, R.id.btn_daglive, 3, "Settings_value", "{action_daglive:3}");
        assertEquals(0, rows());
    }
}
