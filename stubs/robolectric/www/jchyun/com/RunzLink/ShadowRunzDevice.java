/*
 * Stand-in for the Runz FS2 head unit, part 1 of 3: a Robolectric shadow of BluetoothDevice that
 * makes a new socket for each connection, as a device does (Robolectric's own keeps one socket for
 * a whole test), and hands it over to the unit (RunzUnit).
 */
package www.jchyun.com.RunzLink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRunzDevice extends ShadowBluetoothDevice {
	static volatile BluetoothSocket socket = null;

	/**
	 * The uuid is ignored here, unlike Android, which binds the socket to that service record.
	 */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		socket = Shadow.newInstanceOf(BluetoothSocket.class);
		return socket;
	}
}
