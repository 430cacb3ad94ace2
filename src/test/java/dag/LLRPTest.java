/*
 * Talks to the app's LLRP server over a real localhost socket through LlrpClient. It checks the
 * type of each answer, the local broadcasts the server sends, the tag reports built from AddReport
 * and the bib code read by Common.decodeDossard. All tests share the static server, so state set
 * on it carries over between them. Broadcasts arrive on the main looper, which is why every wait
 * goes through idleUntil.
 */
package dag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bratarex.dagdetectionuhf.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LLRPTest {

    /** Un seul serveur par JVM : il tient le port 5084. */
    static LLRP llrp;
    /**
     * Filled by the receiver registered in setUp. Tests clear it before a step so that index 0 is
     * the broadcast that step causes.
     */
    final List<Intent> events = new ArrayList<>();

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        if (llrp == null)
            llrp = new LLRP(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(LLRP.DAG_LLRP));
    }

    /**
     * Big-endian 32-bit words, most significant byte first: be32(1, 258) gives 00 00 00 01 00 00
     * 01 02.
     */
    static byte[] be32(int... words) {
        byte[] b = new byte[words.length * 4];
        for (int i = 0; i < words.length; i++)
            for (int k = 0; k < 4; k++)
                b[i * 4 + k] = (byte) (words[i] >> (24 - 8 * k));
        return b;
    }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts)
            o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /**
     * Sends one message and reads exactly one back. An extra or missing answer would shift every
     * later check.
     */
    int reply(LlrpClient c, int type, byte... body) throws Exception {
        c.send(type, body);
        return LlrpClient.type(c.read());
    }

    @Test
    public void serverAnswersEachMessageAndReportsTags() throws Exception {
        try (LlrpClient c = new LlrpClient()) {
            // Type 63, an LLRP reader event notification, arrives unprompted on connect.
            assertEquals(63, LlrpClient.type(c.read()));
            LlrpClient.idleUntil(() -> !events.isEmpty());
            assertEquals(LLRP.DAG_LLRP_STATUS, events.get(0).getStringExtra("event"));
            assertEquals(LLRP.CONNECTED, events.get(0).getIntExtra("status", -1));

            // Each request type gets its own response type, for example 20 answered by 30.
            assertEquals(30, reply(c, 20));
            assertEquals(34, reply(c, 24));
            assertEquals(31, reply(c, 21));
            assertEquals(51, reply(c, 41));
            // The body is one 32-bit word and then subtype 21. Byte 14 of the answer follows the
            // 10-byte header and that word, and carries subtype 22.
            c.send(1023, concat(be32(42586), new byte[] {21}));
            byte[] custom = c.read();
            assertEquals(1023, LlrpClient.type(custom));
            assertEquals(22, custom[14]);
            assertEquals(13, reply(c, 3, new byte[1]));

            // Paramètre propre de sous-type 2 : départ le 18/12/2026 à 10:30:05, arrêt à 12:00:00 moins 1 h
            byte[] config = concat(new byte[] {0, 0x03, (byte) 0xFF, 0, 35}, be32(42586, 2, 0x000A1E05, (18 << 24) | (12 << 16) | 2026,
                    0x00010000, 0x000C0000, (18 << 24) | (12 << 16) | 2026), new byte[] {5, 6});
            events.clear();
            // The date words pack the day in the top byte, the month in the next and the year in
            // the low 16 bits. The broadcast gives the start as datetime, the stop less the offset
            // word as chrono, and the offset unchanged.
            assertEquals(13, reply(c, 3, config));
            LlrpClient.idleUntil(() -> !events.isEmpty());
            Intent cfg = events.get(0);
            assertEquals(LLRP.DAG_READER_CONFIG, cfg.getStringExtra("event"));
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(cfg.getLongExtra("datetime", 0));
            assertEquals("2026-12-18 10:30:05", String.format("%tF %<tT", start));
            start.setTimeInMillis(cfg.getLongExtra("chrono", 0));
            assertEquals("2026-12-18 11:00:00", String.format("%tF %<tT", start));
            assertEquals(0x00010000, cfg.getIntExtra("offset", 0));

            llrp.AddReport("42", Calendar.getInstance());
            llrp.AddReport("70000", Calendar.getInstance());
            c.send(60);
            byte[] report = c.read();
            assertEquals(61, LlrpClient.type(report));
            // A 10-byte header, then 33 bytes per queued tag. Each tag's four code bytes start 10
            // bytes into its block, at 20 and at 20 + 33 = 53.
            assertEquals(10 + 2 * 33, report.length);
            assertEquals(42, Common.decodeDossard(Arrays.copyOfRange(report, 20, 24)));
            assertEquals(70000, Common.decodeDossard(Arrays.copyOfRange(report, 53, 57)));
            c.send(60);
            // The first report emptied the queue, so a second one is the bare header.
            assertEquals(10, c.read().length);
            events.clear();
        }
        LlrpClient.idleUntil(() -> !events.isEmpty());
        assertEquals(LLRP.DECONNECTED, events.get(0).getIntExtra("status", -1));
        int queued = llrp.Report.size();
        llrp.AddReport("42", Calendar.getInstance());
        assertEquals(queued, llrp.Report.size());
    }

    @Test
    public void resetClientIsDroppedAndTheNextOneServed() throws Exception {
        try (LlrpClient c = new LlrpClient()) {
            assertEquals(63, LlrpClient.type(c.read()));
            events.clear();
            // Linger on with timeout 0 makes close send a TCP reset. The server must still report
            // the disconnect and accept the next client.
            c.socket.setSoLinger(true, 0);
        }
        LlrpClient.idleUntil(() -> events.stream().anyMatch(e -> e.getIntExtra("status", -1) == LLRP.DECONNECTED));
        try (LlrpClient c = new LlrpClient()) {
            assertEquals(63, LlrpClient.type(c.read()));
        }
    }

    /** Les quatre octets d'une puce du bloc 0, rangés comme AddReport les range. */
    static byte[] tag(int bib, int doy, int year) {
        // Years counted from 2016, plus 232: 242 for 2026. Only the low byte matters in the XORs.
        int iYear = 232 + year - 2016;
        byte b3 = (byte) (((doy & 0x01FE) / 2) ^ iYear);
        // b3 holds the upper 8 bits of the 9-bit day. Here bit 7 holds the day's low bit and bits
        // 0 to 6 hold the bib's bits 8 to 14, all XORed with the complement of iYear.
        byte b4 = (byte) ((((doy & 0x0001) * 128) + ((bib & 0x7F00) / 256)) ^ ~iYear);
        byte b5 = (byte) ((bib & 0xFF) ^ iYear);
        return new byte[] {(byte) (b3 ^ b4 ^ b5 ^ iYear), b3, b4, b5};
    }

    @Test
    public void bibCodeRoundTripsAndExpires() {
        // AddReport queues only while connected, so the flag is set here without a client and
        // reset at the end.
        llrp.IsConnected = true;
        llrp.ClearReport();
        int[] bibs = {0, 42, 32767, 32773, 70000, 99538, 131081, 196607};
        // Deux fuseaux à 26 h d'écart : les deux parités du jour de l'année, quel que soit le jour
        TimeZone tz = TimeZone.getDefault();
        for (String zone : new String[] {"GMT-12:00", "GMT+14:00"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            // Cleared for each zone so that Report index k is the tag for bibs[k].
            llrp.ClearReport();
            for (int bib : bibs)
                llrp.AddReport(String.valueOf(bib), Calendar.getInstance());
            for (int k = 0; k < bibs.length; k++)
                assertEquals(zone, bibs[k], Common.decodeDossard(Arrays.copyOf(llrp.Report.get(k), 4)));
        }
        TimeZone.setDefault(tz);

        Calendar now = Calendar.getInstance();
        int doy = now.get(Calendar.DAY_OF_YEAR);
        int year = now.get(Calendar.YEAR);
        assertArrayEquals(Arrays.copyOf(llrp.Report.get(1), 4), tag(42, doy, year));
        // Un jour pair et un impair passés, l'année passée : + 500000 ; le jour suivant reste valide
        assertEquals(500042, Common.decodeDossard(tag(42, doy - 1, year)));
        assertEquals(500042, Common.decodeDossard(tag(42, doy - 2, year)));
        assertEquals(500042, Common.decodeDossard(tag(42, doy, year - 1)));
        assertEquals(42, Common.decodeDossard(tag(42, doy + 1, year)));
        assertEquals(42, Common.decodeDossard(tag(42, 300, year + 1)));
        assertEquals(42, Common.decodeDossard(tag(42, 301, year + 1)));
        llrp.IsConnected = false;
        llrp.ClearReport();
    }
}
