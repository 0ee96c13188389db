/*
 * Checks the console screen over the FTDI link: typed and preset commands go out on the wire, and
 * device replies are appended to the output view.
 */
package com.pelveTro.ctdoc;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import java.io.InputStream;

public class ConsoleFragmentActivityTest extends AppTestBase
{
	InputStream openConsoleOnFtdiLink() throws Exception
	{
		InputStream sink = startWithFtdiLink();
		selectOption(menu.getItem(1));
		// Drains what the data screen wrote before the switch, so the assertions see only the
		// console's own writes.
		sent(sink);
		return sink;
	}

	@Test
	public void sendTrimsTheTextTurnsItsTagsIntoCrLfAndWritesIt() throws Exception
	{
		InputStream sink = openConsoleOnFtdiLink();
		EditText txtSend = (EditText) activity.findViewById(R.id.txtSend);
		txtSend.setText("  CT-VER;<CR><LF> ");

		activity.findViewById(R.id.cmdSend).performClick();

		assertEquals("CT-VER;\r\n", txtSend.getText().toString());
		assertEquals("CT-VER;\r\n", sent(sink));
	}

	@Test
	public void choosingAPresetPutsItsCommandInTheBoxAndSendsIt() throws Exception
	{
		InputStream sink = openConsoleOnFtdiLink();

		// Robolectric's spinner tells its listener at once, as the user's choice does.
		((Spinner) activity.findViewById(R.id.spiCommands)).setSelection(7);

		// Preset 7 is CT-GSM3;. Choosing it both fills the box and sends the command, with no
		// click on Send.
		assertEquals("CT-GSM3;", text(R.id.txtSend));
		assertEquals("CT-GSM3;", sent(sink));
	}

	@Test
	public void headerNamesTheFtdiDeviceAndRepliesAreAppendedWithCrLfLineEnds() throws Exception
	{
		openConsoleOnFtdiLink();
		String header = "Connected to pelveTro FTDI on " + FTDI_NAME;
		assertEquals(header, text(R.id.txtOutput));

		// Bytes written into the shadow connection reach the view through the reader thread and
		// the main looper, hence the wait.
		usbConnection().writeIncomingData("OK".getBytes());
		waitFor(() -> text(R.id.txtOutput).equals(header + "OK"));
		((ConsoleFragmentActivity) shownScreen()).onSerialDataReceive("a\rb\r\nc\n");
		assertEquals(header + "OKa\r\nb\r\nc\r\n", text(R.id.txtOutput));
	}
}
