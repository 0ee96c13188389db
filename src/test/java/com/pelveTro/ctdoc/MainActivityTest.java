/*
 * Exercises MainActivity's menu-driven links and screens. It covers the start-up layout, and
 * opening, reopening and closing the FTDI cable from the Devices sub-menu. It also covers closing
 * the cable on destroy, connecting a paired Bluetooth device and its failure paths, and switching
 * between the data and console screens. USB goes through the shadow USB host and the stub driver;
 * Bluetooth goes through shadow adapters, devices and sockets. Checks rest on the static link
 * flags, IsConnectionActive, and the colour filter an item's icon carries while it is on.
 */
package com.pelveTro.ctdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestBase
{
	@Test
	public void startsOnDataScreenWithBluetoothConsoleAndDevicesMenu() throws Exception
	{
		start();

		assertTrue(shownScreen() instanceof DataFragmentActivity);
		assertEquals(R.id.enableBluetooth, menu.getItem(0).getItemId());
		assertEquals(R.id.consoleModeEnabledMenu, menu.getItem(1).getItemId());
		assertEquals(R.id.devicesMenu, menu.getItem(2).getItemId());
		assertNotNull(menu.getItem(2).getSubMenu());
		// Only the activity's timer and the data screen's are left running.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count() == 2);
	}

	@Test
	public void devicesItemOpensTheFtdiLinkWhichOnResumeReopensAndChoosingAgainCloses() throws Exception
	{
		// A non-FTDI vendor id still gets the Attach FTDI entry, but the stub prober gives it no
		// driver.
		attachUsbDevice("/dev/bus/usb/001/003", 0x1234);
		InputStream sink = startWithFtdiLink();
		assertNotNull(devicesItem("Attach FTDI"));
		assertTrue(MainActivity.IsConnectionActive());

		dataScreen().refreshView();
		assertEquals("CT-GSM1;", sent(sink));
		usbConnection().writeIncomingData("[+GSM+123456789012345]".getBytes());
		// sink is reassigned after the resume, so the lambda needs this final copy. The loop keeps
		// draining it and refreshing until the screen moves to its next state.
		final InputStream requests = sink;
		waitFor(() -> {
			sent(requests);
			dataScreen().refreshView();
			return text(R.id.txtData).equals("Acquiring communication parameters...");
		});

		// Pause and resume reopen the driver on a new shadow connection, so the stream is fetched
		// again. The data screen keeps its state and next asks for CT-GSM3;.
		controller.pause().resume();
		sink = usbConnection().getOutgoingDataStream();
		dataScreen().refreshView();
		assertEquals("CT-GSM3;", sent(sink));

		// Choosing the open device again closes the link.
		selectOption(devicesItem("pelveTro FTDI"));
		assertFalse(MainActivity.IsConnectionActive());

		// Choosing a driverless entry while the cable is open closes the cable.
		selectOption(devicesItem("pelveTro FTDI"));
		selectOption(devicesItem("Attach FTDI"));
		assertFalse(MainActivity.IsConnectionActive());
	}

	@Test
	public void destroyClosesTheFtdiLinkAndEndsItsReader() throws Exception
	{
		startWithFtdiLink();
		// awaitTermination returns true only if destroy shut the executor down and closing the
		// driver ended its blocked read.
		ExecutorService reader = ReflectionHelpers.getField(activity, "mExecutor");
		controller.pause().stop().destroy();
		// Cleared so that pauseActivity does not pause the destroyed activity again.
		controller = null;
		assertFalse(MainActivity.IsConnectionActive());
		assertTrue(reader.awaitTermination(5, TimeUnit.SECONDS));
	}

	static BluetoothAdapter pairBluetoothDevice(String name)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The paired devices in these tests differ only by name, and the name decides whether the
		// app picks one.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return adapter;
	}

	@Test
	public void bluetoothItemConnectsToThePairedDeviceAndClosesAgain() throws Exception
	{
		shadowOf(pairBluetoothDevice("pelveTro-BT")).setEnabled(true);
		start();
		MenuItem bluetooth = menu.getItem(0);

		selectOption(bluetooth);
		// The connection is made off the main thread, so the flag is polled.
		waitFor(() -> MainActivity._BluetoothConnectionActive);
		assertNotNull(bluetooth.getIcon().getColorFilter());
		ShadowBluetoothSocket socket = shadowOf(activity._BluetoothSocket);

		selectOption(menu.getItem(1));
		EditText txtSend = (EditText) activity.findViewById(R.id.txtSend);
		txtSend.setText("CT-VER;");
		activity.findViewById(R.id.cmdSend).performClick();
		// endsWith allows for anything written to the socket before the command.
		assertTrue(sent(socket.getOutputStreamSink()).endsWith("CT-VER;"));
		socket.getInputStreamFeeder().write("[+VER+2.4]\n".getBytes());
		// The newline sent after the reply is not at the end of the text the wait expects.
		waitFor(() -> text(R.id.txtOutput).endsWith("cable[+VER+2.4]"));

		selectOption(bluetooth);
		assertFalse(MainActivity.IsConnectionActive());
		assertNull(bluetooth.getIcon().getColorFilter());
	}

	@Test
	public void bluetoothItemReportsMissingAdapterOrDeviceAndRetriesOnceTurnedOn() throws Exception
	{
		// With Bluetooth unsupported, Robolectric's getDefaultAdapter returns null, which the app
		// reports with a toast. The flag is reset before the next step needs an adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		selectOption(menu.getItem(0));
		assertEquals("No bluetooth device", ShadowToast.getTextOfLatestToast());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		BluetoothAdapter adapter = pairBluetoothDevice("other-BT");
		shadowOf(adapter).setEnabled(true);
		selectOption(menu.getItem(0));
		assertEquals("No pelveTro Bluetooth Device Found", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.IsConnectionActive());

		pairBluetoothDevice("pelveTro-BT");
		shadowOf(adapter).setEnabled(false);
		selectOption(menu.getItem(0));
		// A disabled adapter makes the app ask for Bluetooth to be enabled; delivering RESULT_OK
		// for that request retries the connection.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(new android.content.Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
		waitFor(() -> MainActivity._BluetoothConnectionActive);
		// Selecting again closes the new link, as in the previous test.
		selectOption(menu.getItem(0));
	}

	@Test
	public void consoleItemSwitchesBetweenConsoleAndDataScreens()
	{
		start();
		MenuItem console = menu.getItem(1);

		selectOption(console);
		assertTrue(shownScreen() instanceof ConsoleFragmentActivity);
		assertNotNull(console.getIcon().getColorFilter());

		selectOption(console);
		assertTrue(shownScreen() instanceof DataFragmentActivity);
		assertNull(console.getIcon().getColorFilter());
	}
}
