package bluedag;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

/**
 * Le lecteur de remplacement appairé sous Robolectric : chaque socket RFCOMM que BtInterface ouvre
 * sur l'appareil est servie par le BlueDAGReader courant. À déclarer par @Config(shadows = …).
 */
@Implements(BluetoothDevice.class)
public class PairedBlueDAG extends ShadowBluetoothDevice {
    static BlueDAGReader reader;
    /** La dernière socket ouverte sur le lecteur. */
    public static BluetoothSocket socket;
    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    /** Quand elle est posée, la connexion des sockets suivantes échoue avec elle (lecteur hors de portée). */
    public static IOException connectFailure;

    /** Appaire un lecteur neuf nommé comme le lecteur réel et le renvoie. */
    public static BlueDAGReader pair() {
        reader = new BlueDAGReader();
        connectFailure = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(reader.name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setEnabled(true);
        return reader;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket s = Shadow.extract(socket);
        if (connectFailure != null) {
            // L'ombre ne lève l'échec qu'une socket fermée : connect() le lèvera
            s.setConnectException(connectFailure);
            socket.close();
        }
        reader.serve(s.getOutputStreamSink(), s.getInputStreamFeeder());
        PairedBlueDAG.socket = socket;
        return socket;
    }
}
