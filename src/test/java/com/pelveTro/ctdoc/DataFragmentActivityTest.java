/*
 * Drives the data screen's polling states against a scripted device. Each refreshView writes the
 * requests for the current state. refreshAndAnswer drains those requests, splits them at every ';'
 * and feeds the canned reply for each known one back through onSerialDataReceive. Tests change
 * entries of the device map mid-run to alter later answers. They also set _SecondsCounter by
 * reflection, so the set of periodic polls a tick triggers is fixed.
 */
package com.pelveTro.ctdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataFragmentActivityTest extends AppTestBase
{
	/** Sensors 2, 3 and 4 and flow enabled (8E); both temperature kinds (03). */
	static final String SENSOR_CONFIG = "[+ERMR+8E:03:000000000000000000000000000000000000]";
	/**
	 * A +SVO frame has the voltage after V, then a figure after P followed by one group per
	 * enabled sensor (here 2, 3 and 4 in order) of current, W, Wh, Wh- and power factor, then
	 * temperatures after T and flow rate and litres after F.
	 */
	static final String VALUES = "[11:+SVO+V236.61:P1892.6|1.5,350.0,1200.0,3.0,0.95|2.0,0.0,10.0,0.0,0.0|1.0,-200.0,5.0,7.0,-0.9:T21.5,22.0,:F2.5,10.0]";

	/** What the device answers to each request. */
	final Map<String, String> device = new HashMap<>(Map.of(
			"CT-GSM1;", "[+GSM+123456789012345]",
			"CT-GSM3;", "[+GSM+898600000000000000]",
			"CT-VER;", "[+VER+2.4]",
			"CT-ERMR712,32;", SENSOR_CONFIG,
			"CT-SV1;", VALUES,
			"CT-GSM2;", "[+GSM+15,99]",
			"CT-ERMR681,28;", "[+ERMR+A00000000A000000000000000000]",
			"CT-STAT;", "[+STA+1]"));
	InputStream sink;
	DataFragmentActivity data;

	void connect() throws Exception
	{
		sink = startWithFtdiLink();
		data = dataScreen();
		ReflectionHelpers.setField(data, "_SecondsCounter", 0);
	}

	/** Refreshes the data screen as a timer tick does and answers its requests as the device would. */
	List<String> refreshAndAnswer() throws IOException
	{
		data.refreshView();
		// The lookbehind splits after each ';' and keeps it, so "CT-GSM1;CT-GSM3;" gives two
		// requests; with nothing written, the single empty string matches no key.
		List<String> requests = Arrays.asList(sent(sink).split("(?<=;)"));
		for (String request : requests)
		{
			if (device.containsKey(request))
			{
				data.onSerialDataReceive(device.get(request));
			}
		}
		return requests;
	}

	String display()
	{
		return text(R.id.txtData);
	}

	/** Connects and refreshes until the full display shows the answers to its first polls. */
	void bringUp() throws Exception
	{
		connect();
		refreshUntilFullDisplay();
	}

	void refreshUntilFullDisplay() throws IOException
	{
		for (int tick = 0; tick < 10 && !display().startsWith("DIN:"); tick++)
		{
			refreshAndAnswer();
		}
		// One more refresh after DIN shows, so the requests of the first full display are answered
		// too.
		refreshAndAnswer();
	}

	@Test
	public void withNoLinkShowsNoConnectionToDevice()
	{
		start();
		dataScreen().refreshView();
		assertEquals("No connection to device", display());
	}

	@Test
	public void setUpAsksInTurnForDinSimVersionConfigAndValues() throws Exception
	{
		connect();
		Set<String> requests = new LinkedHashSet<>();
		Set<String> screens = new LinkedHashSet<>();
		for (int tick = 0; tick < 10 && !display().startsWith("DIN:"); tick++)
		{
			requests.addAll(refreshAndAnswer());
			screens.add(display());
		}

		assertEquals(Arrays.asList("Waiting for device...", "Acquiring communication parameters...", "Acquiring version info...",
				"Acquiring config...", "Acquiring values..."), new ArrayList<>(screens).subList(0, 5));
		assertEquals(Arrays.asList("CT-GSM1;", "CT-GSM3;", "CT-VER;", "CT-ERMR712,32;", "CT-SV1;"), new ArrayList<>(requests).subList(0, 5));
		// The parentheses stay empty until a +CONFIG frame arrives, as the next test shows with
		// C7.
		assertTrue(display().startsWith("DIN: 123456789012345\r\nSIM: 898600000000000000\r\nVersion: 2.4()\r\n"));
	}

	@Test
	public void fullDisplayPollsStatusAndCsqEvery5TicksAndConfigAndValuesEvery10() throws Exception
	{
		bringUp();
		// sent drains between ticks, so each check sees only the polls triggered by that tick's
		// counter value.
		int[] ticks = {3, 5, 10};
		String[] polls = {"", "CT-STAT;CT-GSM2;", "CT-STAT;CT-GSM2;CT-ERMR681,28;CT-ERMR712,32;CT-SV1;"};
		for (int i = 0; i < ticks.length; i++)
		{
			ReflectionHelpers.setField(data, "_SecondsCounter", ticks[i]);
			data.refreshView();
			assertEquals(polls[i], sent(sink));
		}
	}

	@Test
	public void showsTheValuesOfEachEnabledSensorWithTemperaturesFlowAndSignal() throws Exception
	{
		bringUp();
		data.onSerialDataReceive("[+CONFIG+C7]");
		data.refreshView();
		String shown = display();
		// CSQ 15 gives -113 + 2 × 15 = -83 dBm.
		for (String line : new String[] {"Version: 2.4(C7)", "CSQ: 15,99", "Signal Strength: -83 dBm", "Voltage: 236.61",
				"Current2: 1.5", "Power(W)2: 350.0", "Power(WH)2: 1200.0", "Power(WH-)2: 3.0", "Power Factor2: 0.95",
				"Current4: 1.0", "Temperature1:21.5", "Temperature2:22.0", "Flow Rate:2.5", "Flow (L):10.0", "STAT:1"})
		{
			assertTrue(line, shown.contains(line + "\r\n"));
		}
		// Sensor 1 is not in the configuration and T carries only two values, so neither a
		// Current1 nor a Temperature3 line appears.
		assertFalse(shown.contains("Current1:"));
		assertFalse(shown.contains("Temperature3:"));

		// A frame split over two chunks.
		data.onSerialDataReceive("[+SVO+V240.0:P1.0|2.5,1.0,");
		// The first chunk had no closing bracket; once this one completes the frame, its values
		// replace those of VALUES.
		data.onSerialDataReceive("2.0,3.0,0.8|0,0,0,0,0|0,0,0,0,0:]");
		data.refreshView();
		assertTrue(display().contains("Voltage: 240.0\r\n\r\nCurrent2: 2.5\r\nPower(W)2: 1.0\r\n"));
	}

	int headingColor()
	{
		return ((ColorDrawable) activity.findViewById(R.id.txtDiagHeading).getBackground()).getColor();
	}

	@Test
	public void diagnosticsListFaultsAndColourTheHeading() throws Exception
	{
		bringUp();
		// In VALUES, sensor 3 has 0.0 W and sensor 4 has -200.0 W with factor -0.9, which give
		// these two warnings.
		assertEquals("1. No power detected on CT Sensor 3.\r\n2. CT Sensor 4 may be reversed.\r\n", text(R.id.txtDiag));
		assertEquals(activity.getResources().getColor(R.color.ColStateWarning), headingColor());

		// The new answers set CSQ 5, 50 V, factor 0.3 on sensor 2, -20.0 on temperature 1 and flow
		// rate 0.5, and the five faults below follow from them.
		device.put("CT-GSM2;", "[+GSM+5,99]");
		device.put("CT-SV1;", "[+SVO+V50:P50.0|1.0,10.0,1.0,0.0,0.3|1.0,10.0,1.0,0.0,0.9|1.0,10.0,1.0,0.0,0.9:T-20.0,21.0,:F0.5,1.0]");
		refreshAndAnswer();
		data.refreshView();
		assertEquals("1. Low signal strength. Consider an external antenna.\r\n2. No mains power\r\n"
				+ "3. CT Sensor 2 may not be closed properly or Sensor may be attached to the wrong phase.\r\n"
				+ "4. Temperature Sensor 1 may be faulty.\r\n5. No flow detected\r\n", text(R.id.txtDiag));
		assertEquals(activity.getResources().getColor(R.color.ColStateError), headingColor());

		device.put("CT-GSM2;", "[+GSM+15,99]");
		device.put("CT-SV1;", "[+SVO+V236:P236.0|1.0,10.0,1.0,0.0,0.9|1.0,10.0,1.0,0.0,0.9|1.0,10.0,1.0,0.0,0.9:T20.0,21.0,:F3.0,1.0]");
		refreshAndAnswer();
		data.refreshView();
		assertEquals("Working as expected!", text(R.id.txtDiag));
		assertEquals(activity.getResources().getColor(R.color.ColStateNormal), headingColor());
	}

	@Test
	public void relaySwitchesShowForConfigAFollowStatusAndSendOnToggle() throws Exception
	{
		// Status 3 has bits 0 and 1 set, so both switches come up checked; after [+STA+1] only
		// relay 1 is on, so clicking relay 2 then sends R1N.
		device.put("CT-STAT;", "[+STA+3]");
		bringUp();
		Switch relay1 = (Switch) activity.findViewById(R.id.switchRelay1);
		Switch relay2 = (Switch) activity.findViewById(R.id.switchRelay2);
		assertEquals(View.VISIBLE, relay1.getVisibility());
		assertEquals(View.VISIBLE, relay2.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.switchRelay3).getVisibility());
		assertTrue(relay1.isChecked());
		assertTrue(relay2.isChecked());

		// Each toggle writes the relay command, then a STAT poll. R0 is relay 1 and R1 is relay 2;
		// F means off and N means on.
		relay2.performClick();
		assertEquals("CT-R1F;CT-STAT;", sent(sink));
		data.onSerialDataReceive("[+STA+1]");
		relay2.performClick();
		assertEquals("CT-R1N;CT-STAT;", sent(sink));
		relay1.performClick();
		assertEquals("CT-R0F;CT-STAT;", sent(sink));

		// The link drops and comes back with both relays on.
		MainActivity._FTDIConnectionActive = false;
		// The flag is down for one refresh and then back up; refreshUntilFullDisplay then brings
		// the display up again, and the switches follow the STAT answer 3, not the last clicks.
		data.refreshView();
		MainActivity._FTDIConnectionActive = true;
		refreshUntilFullDisplay();
		assertTrue(relay1.isChecked());
		assertTrue(relay2.isChecked());
	}
}
