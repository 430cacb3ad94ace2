/*
 * Stand-in for the BlueDAG reader, a Bluetooth device that these machines lack. It reads the
 * commands that BlueDAG writes on the RFCOMM socket (each ends with CR) and answers from its own
 * state in BlueDAG's framing: STX, two-character command, TAB-separated fields, CR; in AT mode,
 * lines ending with CR LF. Under Robolectric it serves the socket's streams (see serve).
 */
package bluedag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BlueDAGReader {
    /** A version ending in "40" is a UHF reader. */
    public String version = "UHF-2.40";
    /** Raw battery reading, decimal. */
    public int battery = 500;
    public String name = "BlueDAG 123456";
    /** The transponder in the field: its serial number and its blocks. */
    public String serial = "E2003412012345670000";
    public final int max = 100;
    /** Commands received and frames sent (command and fields, TAB-separated), in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    /** No answer at all while set, as a reader out of reach. */
    public volatile boolean silent;
    /** Answers "??" to every command while set, as a reader that does not know them. */
    public volatile boolean unknown;
    /** Index of an archive that the next E2 batch leaves out, as a frame lost on the air; -1 none. */
    public volatile int skip = -1;

    private final String[] archives = new String[max];
    private int written;
    private int readPointer;
    private final int[] memory = new int[256];
    private long clockOffset;
    private int force = 1;
    private int vibeTime = 300;
    private int beepTime = 100;
    private boolean atMode;
    private int txMode;
    private int block;
    private OutputStream out;

    public BlueDAGReader() {
        // Encodage : type 1 format 1, décalage 2, masque FF FF FF FF
        memory[0x26] = 0x11;
        memory[0x27] = 0x02;
        for (int a = 0x28; a <= 0x2C; a++)
            memory[a] = 0xFF;
    }

    /** Stores one detection as the next archive. */
    public synchronized void addDetection(String detection) {
        archives[written % max] = detection;
        written++;
    }

    public synchronized int count() {
        return Math.min(written, max);
    }

    public synchronized int memory(int address) {
        return memory[address];
    }

    /** Answers the commands read from in on out, on its own thread, until the link closes. */
    public void serve(final InputStream in, final OutputStream link) {
        synchronized (this) {
            out = link;
        }
        Thread t = new Thread(() -> {
            StringBuilder cmd = new StringBuilder();
            try {
                int c;
                while ((c = in.read()) >= 0) {
                    if (c != '\r') {
                        cmd.append((char) c);
                        continue;
                    }
                    String command = cmd.toString();
                    cmd.setLength(0);
                    if (command.isEmpty())
                        continue;
                    received.add(command);
                    if (!silent)
                        answer(command, link);
                }
            } catch (IOException e) {
                // lien fermé
            }
        }, "BlueDAGReader");
        t.setDaemon(true);
        t.start();
    }

    /** Writes bytes as they are on the link, as noise or a frame cut on the air would come. */
    public synchronized void raw(String bytes) throws IOException {
        out.write(bytes.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void frame(String cmd, Object... fields) throws IOException {
        StringBuilder sb = new StringBuilder(cmd);
        for (Object f : fields)
            sb.append('\t').append(f);
        sent.add(sb.toString());
        out.write(((char) 2 + sb.toString() + '\r').getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void line(String text) throws IOException {
        sent.add(text);
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private String hex(int v) {
        return String.format("%02X", v);
    }

    private int pointer() {
        return written % max;
    }

    private void status() throws IOException {
        frame("V=", version, battery, hex(count()), hex(pointer()), hex(max));
    }

    /** Sends the archives from the read pointer up to the write pointer, at most n, then END and the status. */
    private void archives(int n) throws IOException {
        for (; readPointer != pointer() && n > 0; readPointer = (readPointer + 1) % max, n--) {
            if (readPointer == skip)
                skip = -1;
            else
                frame("00", readPointer, archives[readPointer]);
        }
        frame("E2", "END");
        status();
    }

    private String clock(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + clockOffset));
    }

    private synchronized void answer(String c, OutputStream link) throws IOException {
        if (unknown) {
            frame("??");
            return;
        }
        if (atMode) {
            if (c.equals("ATO")) {
                atMode = false;
                line("CONNECT");
            } else if (c.equals("AT+BTN?")) {
                line("\"" + name + "\"");
                line("OK");
            } else if (c.startsWith("AT+BTN=\"") && c.endsWith("\"")) {
                name = c.substring(8, c.length() - 1);
                line("OK");
            } else if (!c.equals("!")) {
                line("ERROR 05");
            }
            return;
        }
        String cmd = c.length() < 2 ? c : c.substring(0, 2);
        String arg = c.length() < 2 ? "" : c.substring(2);
        switch (cmd) {
            case "!":
                atMode = true;
                line("OK");
                break;
            case "v?":
                status();
                break;
            case "xa":
                frame("XA", hex(count()));
                break;
            case "0B":
                // Relit l'archive demandée, puis la lecture reprend après elle
                readPointer = Integer.parseInt(arg) % max;
                archives(1);
                break;
            case "E2":
                archives(Integer.parseInt(arg));
                break;
            case "EA":
                written = 0;
                readPointer = 0;
                frame("XA", hex(0));
                break;
            case "SH":
                try {
                    Date set = new SimpleDateFormat("HHmmssddMMyy").parse(arg);
                    clockOffset = set.getTime() - System.currentTimeMillis();
                } catch (java.text.ParseException e) {
                    frame("??");
                    break;
                }
                frame("GT", clock("HHmmss"), clock("ddMMyy"));
                break;
            case "GT":
                frame("GT", clock("HHmmss"), clock("ddMMyy"));
                break;
            case "RI":
                int address = Integer.parseInt(arg, 16);
                frame("DI", arg, hex(memory[address]), hex(memory[address]));
                break;
            case "WI":
                memory[Integer.parseInt(arg.substring(0, 4), 16)] = Integer.parseInt(arg.substring(4), 16);
                frame("DI", arg.substring(0, 4), arg.substring(4), arg.substring(4));
                break;
            case "RM":
            case "A1":
            case "SO":
                frame(cmd);
                break;
            case "v1":
                frame("V1", force);
                break;
            case "tv":
                frame("TV", vibeTime);
                break;
            case "tb":
                frame("TB", beepTime);
                break;
            case "TX":
                txMode = Integer.parseInt(arg);
                frame("TX");
                break;
            case "BK":
                block = Integer.parseInt(arg);
                frame("BK");
                break;
            case "OR":
                frame("OR");
                frame("SN", serial);
                if (txMode == 5)
                    frame("00", block, String.format("%08X", 0x01010101 * block));
                break;
            case "WD":
                // Redémarrage du lecteur : il le signale, puis le lien tombe
                frame("#0");
                link.close();
                break;
            default:
                frame("??");
                break;
        }
    }
}
