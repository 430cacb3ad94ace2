package dag;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Client LLRP de test sur 127.0.0.1:5084. Le serveur ne répond qu'une fois ses diffusions locales
 * traitées sur le fil principal : l'attente fait tourner la boucle principale de Robolectric.
 */
public class LlrpClient implements AutoCloseable {
    public final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public LlrpClient() throws Exception {
        // Le serveur se met à l'écoute sur son propre fil : on attend qu'il accepte
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", 5084);
            } catch (java.net.ConnectException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(20);
            }
        }
        socket = s;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Envoie un message LLRP : version 1, type, longueur, identifiant 1, puis le corps. */
    public void send(int type, byte... body) throws IOException {
        int len = 10 + body.length;
        byte[] m = new byte[len];
        m[0] = (byte) (0x04 | (type >> 8));
        m[1] = (byte) type;
        m[2] = (byte) (len >> 24);
        m[3] = (byte) (len >> 16);
        m[4] = (byte) (len >> 8);
        m[5] = (byte) len;
        m[9] = 1;
        System.arraycopy(body, 0, m, 10, body.length);
        out.write(m);
        out.flush();
    }

    /** Lit un message entier ; son type est (m[0] &amp; 3) * 256 + m[1]. */
    public byte[] read() throws Exception {
        idleUntil(() -> available() >= 6);
        byte[] head = new byte[6];
        new DataInputStream(in).readFully(head);
        int len = ((head[2] & 0xFF) << 24) | ((head[3] & 0xFF) << 16) | ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
        idleUntil(() -> available() >= len - 6);
        byte[] m = new byte[len];
        System.arraycopy(head, 0, m, 0, 6);
        new DataInputStream(in).readFully(m, 6, len - 6);
        return m;
    }

    public static int type(byte[] m) {
        return (m[0] & 3) * 256 + (m[1] & 0xFF);
    }

    private int available() {
        try {
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
