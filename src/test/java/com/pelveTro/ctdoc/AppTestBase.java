/*
 * Gives each Robolectric test a clean link and one way to reach the app and the fake cable.
 * resetLink clears MainActivity's static link state before a test, and pauseActivity closes any
 * driver left open after it, so no test inherits a connection. start builds the activity and fills
 * a detached Menu through onCreateOptionsMenu, so items can be chosen by position. attachUsbDevice
 * registers a device with the shadow UsbManager, and startWithFtdiLink selects it. After that,
 * usbConnection exposes the driver's shadow connection, which is used both to read the app's
 * writes and to inject replies.
 */
package com.pelveTro.ctdoc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/** Starts MainActivity as the launcher does, with Robolectric's USB host playing the FTDI cable. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static final String FTDI_NAME = "/dev/bus/usb/001/002";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * Filled by the activity's own onCreateOptionsMenu; items are reached by index: 0 for
	 * Bluetooth, 1 for the console and 2 for the devices sub-menu.
	 */
	Menu menu;

	/**
	 * If these were left set, a driver or flag from the previous test would make the new activity
	 * start already linked.
	 */
	@Before
	public void resetLink()
	{
		// MainActivity keeps its link in static fields.
		ReflectionHelpers.setStaticField(MainActivity.class, "_FTDIDriver", null);
		MainActivity._SelectedDevice = null;
		MainActivity._FTDIConnectionActive = false;
		MainActivity._BluetoothConnectionActive = false;
		MainActivity._BluetoothOutputStream = null;
	}

	@After
	public void pauseActivity() throws IOException
	{
		if (controller != null)
		{
			controller.pause();
		}
		// Closing the driver after the pause releases the shadow connection, which makes a reader
		// blocked in read fail and so ends its thread.
		UsbSerialDriver driver = ReflectionHelpers.getStaticField(MainActivity.class, "_FTDIDriver");
		if (driver != null)
		{
			driver.close();
		}
	}

	void start()
	{
		// setup() runs create, start, resume and visible, so the data screen is in the container
		// by the time this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		menu = new PopupMenu(activity, activity.findViewById(R.id.container)).getMenu();
		activity.onCreateOptionsMenu(menu);
	}

	/** Attaches a USB device with one interface holding a bulk IN and a bulk OUT endpoint. */
	static void attachUsbDevice(String name, int vendorId)
	{
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		// The stub driver opens only interface 0 and needs one bulk IN and one bulk OUT endpoint
		// on it, or open throws.
		UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		// UsbDevice has no public setters, so the name, vendor id and interfaces that the app and
		// prober read are written straight into its fields.
		ReflectionHelpers.setField(device, "mName", name);
		ReflectionHelpers.setField(device, "mVendorId", vendorId);
		ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[] {usbInterface});
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The true argument grants permission, so openDevice succeeds without a permission
		// request.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
	}

	/** Starts the app with an FTDI cable attached, chooses it in the Devices sub-menu and returns the device's end. */
	InputStream startWithFtdiLink() throws Exception
	{
		attachUsbDevice(FTDI_NAME, 0x0403);
		start();
		selectOption(devicesItem("pelveTro FTDI"));
		return usbConnection().getOutgoingDataStream();
	}

	/** The connection that the app's FTDI driver has open. */
	static ShadowUsbDeviceConnection usbConnection()
	{
		// The connection is null until the app opens the driver and is replaced on each reopen, so
		// callers fetch it again after a pause and resume.
		UsbSerialDriver driver = ReflectionHelpers.getStaticField(MainActivity.class, "_FTDIDriver");
		return shadowOf(ReflectionHelpers.<UsbDeviceConnection>getField(driver, "mConnection"));
	}

	MenuItem devicesItem(String title)
	{
		Menu devices = menu.getItem(2).getSubMenu();
		for (int i = 0; i < devices.size(); i++)
		{
			if (devices.getItem(i).getTitle().toString().equals(title))
			{
				return devices.getItem(i);
			}
		}
		throw new AssertionError("No devices item " + title);
	}

	void selectOption(MenuItem item)
	{
		activity.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the link's threads post to it. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Gives up after 5 seconds of wall time; each pass sleeps 10 ms so other threads can run,
		// then idles the looper to deliver what they posted.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What the app has written to the device so far. */
	static String sent(InputStream sink) throws IOException
	{
		// available() counts bytes written and not yet read, so each call consumes and returns
		// only output that is new since the last call; max keeps a -1 count out of the length.
		byte[] data = new byte[sink.available()];
		int count = sink.read(data);
		return new String(data, 0, Math.max(count, 0), "UTF-8");
	}

	Object shownScreen()
	{
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	DataFragmentActivity dataScreen()
	{
		return (DataFragmentActivity) shownScreen();
	}

	String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
