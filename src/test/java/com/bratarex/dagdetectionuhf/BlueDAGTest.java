package com.bratarex.dagdetectionuhf;

import static dag.LlrpClient.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import bluedag.BlueDAGReader;
import bluedag.PairedBlueDAG;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedBlueDAG.class)
public class BlueDAGTest {

    BlueDAGReader reader;
    BlueDAG bluedag;
    final List<Bundle> events = Collections.synchronizedList(new ArrayList<Bundle>());

    @After
    public void tearDown() throws Exception {
        if (bluedag != null)
            stop(bluedag);
    }

    /**
     * Ferme le lien, laisse les fils s'arrêter et retire ce qu'ils ont encore posté : une trame
     * en route relancerait la minuterie de lecture sur un lien fermé.
     */
    static void stop(BlueDAG b) throws Exception {
        b.CloseBlueDAG();
        Thread.sleep(100);
        for (Handler h : new Handler[] {b.handlerBlueDAGCom, b.hReceiveCOM, b.handlerStatus, b.HandlerRead, b.HandlerMAJ_Time, b.HandlerTimout})
            h.removeCallbacksAndMessages(null);
        b.CloseBlueDAG();
    }

    /** Le gestionnaire de l'application : il garde chaque événement reçu. */
    Handler app() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData());
            }
        };
    }

    /** Un champ privé, pour lire ou poser un état que rien ne montre. */
    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Un BlueDAG relié au lecteur de remplacement, poignée de main faite et horloge réglée. */
    BlueDAG connect(int readInterval) throws Exception {
        reader = PairedBlueDAG.pair();
        bluedag = new BlueDAG("BlueDAG", app());
        bluedag.nIntervalRead = readInterval;
        bluedag.nIntervalMAJ_Time = 600000;
        bluedag.nIntervalReconnect = 200;
        await(EvtBlueDAG.csEvtSetTime_OK);
        return bluedag;
    }

    /** Attend l'événement, le retire de la liste et renvoie sa valeur. */
    String await(EvtBlueDAG e) throws Exception {
        String key = e.toString();
        idleUntil(() -> find(key) != null);
        Bundle b = find(key);
        events.remove(b);
        return b.getString(key);
    }

    Bundle find(String key) {
        synchronized (events) {
            for (Bundle b : events)
                if (b.containsKey(key))
                    return b;
        }
        return null;
    }

    /** Laisse passer le temps en faisant tourner la boucle principale. */
    static void pause(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    void awaitCommand(String command) throws Exception {
        idleUntil(() -> reader.received.contains(command));
    }

    /** Copie des commandes reçues : le lecteur en ajoute sur son propre fil. */
    List<String> received() {
        return new ArrayList<>(reader.received);
    }

    int count(String command) {
        return Collections.frequency(received(), command);
    }

    @Test
    public void serviceConnectsPollsAndStops() throws Exception {
        reader = PairedBlueDAG.pair();
        ServiceController<BlueDAGSettings.BlueDAGService> c = Robolectric.buildService(BlueDAGSettings.BlueDAGService.class,
                new Intent().putExtra("BLUEDAGNAME", "BlueDAG")).create().startCommand(0, 1);
        idleUntil(() -> received().stream().anyMatch(s -> s.startsWith("SH")));
        List<String> handshake = received();
        assertEquals(Arrays.asList("RI0026", "RI0027", "RI0028", "RI0029", "RI002A", "RI002B", "RI002C", "xa", "0B0"),
                handshake.subList(handshake.indexOf("RI0026"), handshake.indexOf("0B0") + 1));
        String sh = handshake.get(handshake.size() - 1).substring(2);
        long set = new SimpleDateFormat("HHmmssddMMyy").parse(sh).getTime();
        assertTrue(Math.abs(set - new Date().getTime()) < 3000);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.vert, shadowOf(nm).getNotification(0).getSmallIcon().getResId());

        reader.addDetection("E2801160600002\t12:00:01");
        idleUntil(() -> reader.sent.contains("00\t0\tE2801160600002\t12:00:01"));
        assertTrue(PairedBlueDAG.socket.isConnected());
        BlueDAG b = c.get().bluedag;
        c.destroy();
        assertFalse(PairedBlueDAG.socket.isConnected());
        int before = reader.received.size();
        pause(1000);
        assertEquals(before, reader.received.size());
        stop(b);
    }

    @Test
    public void versionBatteryAndArchiveCount() throws Exception {
        connect(600000);
        assertEquals("UHF-2.40", bluedag.sVersion);
        reader.addDetection("A");
        reader.addDetection("B");
        bluedag.GetBatterieLevel();
        await(EvtBlueDAG.csEvtData_OK);
        bluedag.GetNbArchives();
        await(EvtBlueDAG.csEvtData_OK);
        assertEquals("XA\t02", reader.sent.get(reader.sent.size() - 1));
        // Un lecteur HF ne lit pas les paramètres d'encodage
        reader.version = "HF-2.30";
        int ri = count("RI0026");
        bluedag.GetVersion();
        await(EvtBlueDAG.csEvtBlueDAG_OK_BlueDAG);
        await(EvtBlueDAG.csEvtSetTime_OK);
        assertEquals("HF-2.30", bluedag.sVersion);
        assertEquals(ri, count("RI0026"));
    }

    @Test
    public void archivePointerAndGapRecovery() throws Exception {
        connect(300);
        reader.skip = 1;
        reader.addDetection("A");
        reader.addDetection("B");
        reader.addDetection("C");
        assertEquals("0\tA", await(EvtBlueDAG.csEvtSN_OK));
        awaitCommand("0B1");
        assertEquals("1\tB", await(EvtBlueDAG.csEvtSN_OK));
        assertEquals("2\tC", await(EvtBlueDAG.csEvtSN_OK));
        assertEquals(1, Collections.frequency(new ArrayList<>(reader.sent), "00\t1\tB"));
    }

    @Test
    public void archivePointerRereadsThenReadingGoesOn() throws Exception {
        connect(600000);
        reader.addDetection("A");
        reader.addDetection("B");
        bluedag.SetArchivePointer(0);
        await(EvtBlueDAG.csEvtData_OK);
        assertEquals("0\tA", await(EvtBlueDAG.csEvtSN_OK));
        assertEquals("1\tB", await(EvtBlueDAG.csEvtSN_OK));
        List<String> r = received();
        assertEquals(Arrays.asList("0B0", "E2100"), r.subList(r.size() - 2, r.size()));
    }

    @Test
    public void timeGetAndSet() throws Exception {
        connect(600000);
        bluedag.GetTime();
        await(EvtBlueDAG.csEvtData_OK);
        String gt = reader.sent.get(reader.sent.size() - 1);
        long read = new SimpleDateFormat("HHmmss\tddMMyy").parse(gt.substring(3)).getTime();
        assertTrue(Math.abs(read - new Date().getTime()) < 3000);
        bluedag.SetTime();
        await(EvtBlueDAG.csEvtSetTime_OK);
    }

    @Test
    public void vibratorBeepAndVibe() throws Exception {
        connect(600000);
        bluedag.GetForceVibrator();
        await(EvtBlueDAG.csEvtData_OK);
        bluedag.GetTimeVibrator();
        await(EvtBlueDAG.csEvtData_OK);
        bluedag.GetTimeBip();
        await(EvtBlueDAG.csEvtData_OK);
        bluedag.Vibe();
        await(EvtBlueDAG.csEvtData_OK);
        List<String> r = received();
        assertEquals(Arrays.asList("v1", "tv", "tb", "RM1", "A1"), r.subList(r.size() - 5, r.size()));
    }

    @Test
    public void dumpReadAndDefaultWrite() throws Exception {
        connect(600000);
        bluedag.GetDump();
        await(EvtBlueDAG.csEvtDump_OK_BlueDAG);
        List<String> r = received();
        assertEquals(49, r.size() - r.indexOf("RI0000"));
        assertEquals("RI0030", r.get(r.size() - 1));
        assertEquals(48, bluedag.tabDumpBlueDAG.size());
        assertEquals(0x11, (int) bluedag.tabDumpBlueDAG.get(0x26));

        bluedag.SetDefault();
        await(EvtBlueDAG.csEvtDump_OK_BlueDAG);
        assertTrue(reader.received.contains("WI0000FF"));
        assertTrue(reader.received.contains("WI003300"));
        assertEquals(0x01, reader.memory(0x0D));
        assertEquals(0x20, reader.memory(0x0F));
        assertEquals(0x64, reader.memory(0x20));
        assertEquals(52, bluedag.tabDumpBlueDAG.size());
    }

    @Test
    public void eraseEmptiesArchives() throws Exception {
        connect(600000);
        reader.addDetection("A");
        bluedag.EraseMemory();
        await(EvtBlueDAG.csEvtData_OK);
        assertEquals(0, reader.count());
    }

    @Test
    public void readSerialNumberAndData() throws Exception {
        connect(600000);
        bluedag.Read_Data(0, 2, 0);
        await(EvtBlueDAG.csEvtCMD_READDATA_OK);
        idleUntil(() -> bluedag.tabBloc_Data.size() == 2 && bluedag.StateTTEBlueDAG == BlueDAG.TTEBlueDAGState.csTTE_BlueDAG_REPOS);
        assertEquals(Arrays.asList("00000000", "01010101"), bluedag.tabBloc_Data);
        events.clear();
        bluedag.Read_SN(0);
        await(EvtBlueDAG.csEvtCMD_READSN_OK);
        assertEquals(reader.serial, await(EvtBlueDAG.csEvtSN_OK));
        assertTrue(find(EvtBlueDAG.csEvtDAG_NonDAG.toString()) == null);
    }

    @Test
    public void sendTxIsAcknowledgedAndAtFifoKeepsOrder() throws Exception {
        connect(600000);
        bluedag.SendTX("7");
        await(EvtBlueDAG.csEvtCMD_OK);
        assertTrue(reader.received.contains("TX7"));
        bluedag.InsertData_AT_FIFO_BlueDAG("a");
        bluedag.InsertData_AT_FIFO_BlueDAG("b");
        assertEquals("a", bluedag.GetData_BlueDAG());
        assertEquals("b", bluedag.GetData_BlueDAG());
    }

    @Test
    public void renameAndReadNameThroughAtMode() throws Exception {
        connect(600000);
        bluedag.SetBlueDAGName("Course");
        await(EvtBlueDAG.csEvtData_OK);
        assertEquals("Course BBCC", reader.name);
        assertEquals("Course BBCC", bluedag.sDesignation);
        assertTrue(reader.received.contains("ATO"));

        reader.name = "BlueDAG 654321";
        bluedag.GetBlueDAGName();
        await(EvtBlueDAG.csEvtData_OK);
        assertEquals("BlueDAG 654321", bluedag.sDesignation);
        // Revenu en mode normal, le lecteur répond de nouveau aux commandes
        bluedag.GetNbArchives();
        await(EvtBlueDAG.csEvtData_OK);
    }

    @Test
    public void restartReconnectsAndReconnectLimitGivesUp() throws Exception {
        connect(600000);
        bluedag.RestartBlueDAG();
        await(EvtBlueDAG.csEvtBlueDAG_Disconnect);
        await(EvtBlueDAG.csEvtSetTime_OK);
        assertEquals(2, count("0B0"));

        bluedag.nNbTryReconnect = -1;
        bluedag.RestartBlueDAG();
        await(EvtBlueDAG.csEvtBlueDAG_Disconnect);
        await(EvtBlueDAG.csEvtCOM_RECONNECT_ERROR_BlueDAG);
        assertFalse(PairedBlueDAG.socket.isConnected());
    }

    @Test
    public void failedReadRetriesOnceThenReconnects() throws Exception {
        connect(300);
        reader.silent = true;
        awaitCommand("E2100");
        await(EvtBlueDAG.csEvtBlueDAG_Disconnect);
        List<String> r = received();
        assertEquals(Arrays.asList("E2100", "E2100"), r.subList(r.size() - 2, r.size()));
        reader.silent = false;
        await(EvtBlueDAG.csEvtSetTime_OK);
        assertTrue(PairedBlueDAG.socket.isConnected());
    }

    @Test
    public void unknownCommandIsSentFourTimesThenFails() throws Exception {
        connect(600000);
        reader.unknown = true;
        bluedag.GetTimeBip();
        await(EvtBlueDAG.csEvtCMD_KO);
        assertEquals(4, count("tb"));
    }

    @Test
    public void frameParserJoinsPiecesSkipsNoiseAndDropsTimedOutFrames() throws Exception {
        connect(600000);
        reader.silent = true;
        bluedag.GetNbArchives();
        for (String piece : new String[] {"\r\n", "OK\r\n", "\u0002X", "A\t1", "2\r"}) {
            reader.raw(piece);
            Thread.sleep(20);
        }
        await(EvtBlueDAG.csEvtData_OK);
        assertEquals(Arrays.asList("12"), bluedag.tabRxBlueDAG);

        // Une trame interrompue plus d'une seconde est abandonnée
        int sent = count("xa");
        bluedag.GetNbArchives();
        idleUntil(() -> count("xa") > sent);
        reader.raw("\u0002XA\t34");
        pause(1500);
        reader.raw("\r");
        pause(200);
        assertTrue(find(EvtBlueDAG.csEvtData_OK.toString()) == null);
        reader.raw("\u0002XA\t56\r");
        await(EvtBlueDAG.csEvtData_OK);
        assertEquals(Arrays.asList("56"), bluedag.tabRxBlueDAG);

        // Après une trame interrompue, la ligne suivante du mode AT se lit entière depuis le repos
        reader.raw("\u0002XA\t78");
        pause(1500);
        bluedag.GetBlueDAGName();
        idleUntil(() -> bluedag.StateTTEBlueDAGDetect == BlueDAG.TTEBlueDAGDetectState.csENTER_AT_MODE_ATT_OK);
        reader.raw("OK\r\n");
        awaitCommand("AT+BTN?");
    }

    @Test
    public void initVersionReplyGoesOnWithBatteryAndWholeEncodingMask() throws Exception {
        connect(600000);
        // Le masque va de 0x28 à 0x2C : cinq octets
        assertEquals("FFFFFFFFFF", field(bluedag, "sMaskEncodage").get(bluedag));
        // Réponse de version dans l'état d'initialisation, sans échange de version avant
        Object tte = field(bluedag, "TTEMain").get(bluedag);
        field(tte, "rCoefADCHF").setFloat(tte, 0);
        events.clear();
        bluedag.StateTTEBlueDAG = BlueDAG.TTEBlueDAGState.csTTE_BlueDAG_ATT_VERSION_INIT;
        bluedag.SendBlueDAG("v?");
        await(EvtBlueDAG.csEvtBlueDAG_OK_BlueDAG);
        // 500 × 7,512 = 3756 mV, entre 3100 (5 %) et 4000 (90 %)
        assertEquals(66.9, field(tte, "rBatteryLevel").getFloat(tte), 0.2);
    }

    @Test
    public void missingRefusedOrLostLinkIsReported() throws Exception {
        reader = PairedBlueDAG.pair();
        bluedag = new BlueDAG("Absent", app());
        assertEquals("1", await(EvtBlueDAG.csEvtCOMNOTOPEN_BlueDAG));
        stop(bluedag);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();

        PairedBlueDAG.connectFailure = new IOException("hors de portée");
        bluedag = new BlueDAG("BlueDAG", app());
        assertEquals("1", await(EvtBlueDAG.csEvtCOMNOTOPEN_BlueDAG));
        stop(bluedag);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();

        connect(600000);
        Object bt = field(bluedag, "bt").get(bluedag);
        field(bt, "receiveStream").set(bt, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }

            @Override
            public int available() throws IOException {
                throw new IOException("Connection reset");
            }
        });
        assertEquals("1", await(EvtBlueDAG.csEvtCOMNOTOPEN_BlueDAG));
    }

    @Test
    public void closeBeforeTheLinkIsUpIgnoresItsLateConnect() throws Exception {
        reader = PairedBlueDAG.pair();
        bluedag = new BlueDAG("BlueDAG", app());
        // Sans faire tourner la boucle principale : le « connecté » reste en attente
        for (int i = 0; i < 2000 && !(PairedBlueDAG.socket.isConnected() && count("v?") == 1); i++)
            Thread.sleep(5);
        Thread.sleep(50);
        bluedag.CloseBlueDAG();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("v?"));
    }
}
