/*
 * Runs a TCP server on a given port and relays what clients send as local broadcasts with action
 * DAG_SOCKET_SERVER. The constructor starts an accept loop on a background thread. That loop calls
 * the reply handler's run() directly rather than start(), so each client is served on the accept
 * thread and the next accept waits until the current client disconnects. The handler publishes the
 * socket's output stream in the shared outputStream field, which Send writes to. It also posts
 * CONNECTED or DECONNECTED status and every chunk of received bytes.
 */
package dag;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

public class SocketServer {
    public static final String DAG_SOCKET_SERVER = "DAG_SOCKET_SERVER";
    public static final String DAG_SOCKET_SERVER_STATUS = "DAG_SOCKET_SERVER_STATUS";
    public static final String DAG_SOCKET_SERVER_MESSAGE = "DAG_SOCKET_SERVER_MESSAGE";
    private LocalBroadcastManager mLocalBroadcastManager;
    private Context mContext;
    ServerSocket serverSocket;
    public static final int DECONNECTED = 0;
    public static final int CONNECTED = 1;
    String message;
    /**
     * Port bound by the accept thread. It is only read once, when the ServerSocket is created.
     */
    private int SocketServerPORT;
    SocketServerReplyThread socketServerReplyThread;
    /**
     * Output stream of the most recently accepted client, set by SocketServerReplyThread and kept
     * after that client closes.
     */
    OutputStream outputStream;

    /**
     * SocketServer Constructor about TCP-IP LINK
     * @param context context used for local broadcasts
     * @param port TCP-IP PORT number
     */
    public SocketServer(Context context, int port) {
        mContext = context;
        SocketServerPORT = port;
        message = "";
        getIpAddress();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Thread socketServerThread = new Thread(new SocketServerThread());
        socketServerThread.start();
    }

    /**
     * Sends a message to the connected client (TCP-IP)
     * @param rStr output message
     * @throws IOException if writing to the client fails
     */
    public void Send(String rStr) throws IOException {
        // Each char is cast to one byte, keeping its low 8 bits: 'é' (0xE9) is sent as 0xE9, while
        // a char above 0xFF loses its high byte. outputStream is only set once a client has
        // connected, so Send needs an accepted connection first. Only the first rStr.length()
        // slots of charArray are used.
        char[] charArray = new char[rStr.length() * 2];
        rStr.getChars(0, rStr.length(), charArray, 0);
        byte[] buffer = new byte[rStr.length()];
        for (int i = 0; i < rStr.length(); i++) {
            buffer[i] = (byte)charArray[i];
        }
        outputStream.write(buffer);
        Log.w("Send socket", rStr.length() + "bytes");
    }

    /**
     * Joins the host addresses of every site-local interface address back to back, with no
     * separator. An interface without one contributes nothing, so the result can be empty. On
     * SocketException, "Unknown" is appended to whatever was already gathered.
     */
    public String getIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces
                        .nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface
                        .getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress
                            .nextElement();

                    if (inetAddress.isSiteLocalAddress()) {
                        ip += inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e) {
            e.printStackTrace();
            ip += "Unknown";
        }
        return ip;
    }

    private class SocketServerThread extends Thread {
        /**
         * Numbers connections from 1, in accept order.
         */
        int count = 0;

        @Override
        public void run() {
            try {
                // An IOException here or from accept ends the loop, and with it the whole server.
                serverSocket = new ServerSocket(SocketServerPORT);
                while (true) {
                    Socket socket = serverSocket.accept();
                    count++;
                    message += "#" + count + " from "
                            + socket.getInetAddress() + ":"
                            + socket.getPort() + "\n";
                    Log.w("SocketServerThread", "ACCEPT #" + count);
                    socketServerReplyThread = new SocketServerReplyThread(
                            socket, count);
                    // Runs the handler synchronously on this thread, so clients are served one at
                    // a time.
                    socketServerReplyThread.run();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private void PostSocketServerStatus(String status, int value) {
        try {
            Intent intent = new Intent(DAG_SOCKET_SERVER);
            intent.putExtra("event", status);
            intent.putExtra("status", value);
            mLocalBroadcastManager.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Copies only the first size bytes, so receivers get exactly what was read and not the unused
     * tail of the buffer.
     */
    private void PostReaderMessage(String event, byte[] value, int size) {
        byte[] data = Arrays.copyOf(value, size);
        Intent intent = new Intent(DAG_SOCKET_SERVER);
        intent.putExtra("event", event);
        intent.putExtra("value", data);
        intent.putExtra("length", size);
        mLocalBroadcastManager.sendBroadcast(intent);

    }
    private class SocketServerReplyThread extends Thread {

        private Socket hostThreadSocket;
        int cnt;
        SocketServerReplyThread(Socket socket, int c) {
            hostThreadSocket = socket;
            cnt = c;
        }

        @Override
        public void run() {
            String msgReply = "Hello from Server, you are #" + cnt;
            try {
                InputStream inputStream = hostThreadSocket.getInputStream();
                outputStream = hostThreadSocket.getOutputStream();
                PostSocketServerStatus(DAG_SOCKET_SERVER_STATUS,  CONNECTED);
                message += "replayed: " + msgReply + "\n";
                Log.w("SocketServerReplyThread", "RUN");
                while (!hostThreadSocket.isClosed()) {
                    try {
                        // Reads at most 100 bytes per call into a 200-byte buffer, so each
                        // broadcast carries 1 to 100 bytes.
                        byte[] buffer = new byte[200];
                        int readed = inputStream.read(buffer,0, 100);
                        // read returns -1 at end of stream. Closing the socket on that path is
                        // what makes the while condition false and ends the handler.
                        if (readed > 0) {
                            PostReaderMessage(DAG_SOCKET_SERVER_MESSAGE, buffer, readed);
                        } else {
                            PostSocketServerStatus(DAG_SOCKET_SERVER_STATUS,  DECONNECTED);
                            hostThreadSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Lien coupé : même fin qu'en fin de flux
                        PostSocketServerStatus(DAG_SOCKET_SERVER_STATUS,  DECONNECTED);
                        hostThreadSocket.close();
                    }
                }
            } catch (IOException e){
                // Reached if getting the socket's streams fails or if close throws inside the
                // inner catch.
                e.printStackTrace();
                message += "Something wrong! " + e.toString() + "\n";
            }
        }
    }
}
