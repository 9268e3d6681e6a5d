/*
 * Each test sets the Bluetooth adapter through Robolectric shadows before launching the activity.
 * It then checks that the expected toast was shown and that the activity is finishing.
 */
package www.jchyun.com.RunzLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Connecting at the start: RunzLink shows a toast and closes when it cannot reach a Runz FS2. */
@RunWith(RobolectricTestRunner.class)
public class StartErrorTest {

	private void assertStartFails(String toast) {
		// setup() creates, starts and resumes the activity. Idling the main looper runs the tasks
		// it posted, so the toast and the finish happen before the assertions.
		ActivityController<RunzLink> controller = Robolectric.buildActivity(RunzLink.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void bluetoothOff() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertStartFails("bt is not enabled!");
	}

	@Test
	public void noPairedDevice() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		assertStartFails("No paired device found.");
	}

	@Test
	public void noRunzAmongPairedDevices() {
		// Being bonded is not enough: a paired device named "Headset" still leads to "No Runz FS2
		// found!".
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(other).setName("Headset");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(other)));
		assertStartFails("No Runz FS2 found!");
	}
}
