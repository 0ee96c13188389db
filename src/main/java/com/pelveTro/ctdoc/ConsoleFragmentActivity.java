package com.pelveTro.ctdoc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * @see {@link iCommonFragment}
 */
public class ConsoleFragmentActivity extends Fragment implements iCommonFragment
{
    private ScrollView m_deviceViewScroller;
    private TextView m_deviceView;

    /**
     * Array of key/value pairs of preset commands
     */
    private KeyValueData[] presetCommands = null;

    /**
     * Manage node creation and linking to Views
     * @param inflater  Layout inflator
     * @param container ViewGroup container
     * @param savedInstanceState Saved instance state used to preserve context
     * @return New View object
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // This is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.serial_main, container, false);
        m_deviceView = rootView.findViewById(R.id.txtOutput);
        m_deviceViewScroller = rootView.findViewById(R.id.deviceViewScroller);

        // Find the "Send Command" button and set its onClick method
        Button cmdSend = rootView.findViewById(R.id.cmdSend);
        cmdSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(v);
            }
        });

        MainActivity.DeviceEntry device = MainActivity._SelectedDevice;
        if (device != null && device.driver != null)
            m_deviceView.setText(String.format(MainActivity.CT_FTDI_CONNECTED, device.device.getDeviceName()));
        else
            m_deviceView.setText(MainActivity.NO_CT_FTDI);

        // Create the preset command array of objects consisting of a name and
        // the actual command

        presetCommands = new KeyValueData[9];

        // Keep the placeholder at index 0. Reordering entries changes which command each spinner
        // position sends.
        presetCommands[0] = new KeyValueData("<Select Command>", "");
        presetCommands[1] = new KeyValueData("Post Data",         "CT-POS;");
        presetCommands[2] = new KeyValueData("Update Device",      "CT-UPD;");
        presetCommands[3] = new KeyValueData("Start Debug",       "CT-SV1;");
        presetCommands[4] = new KeyValueData("Stop Debug",        "CT-SV0;");
        presetCommands[5] = new KeyValueData("Get DIN",           "CT-GSM1;");
        presetCommands[6] = new KeyValueData("Get Signal Strength","CT-GSM2;");
        presetCommands[7] = new KeyValueData("Get SIM ID",          "CT-GSM3;");
        presetCommands[8] = new KeyValueData("Get Status",        "CT-STAT;");

        // Create and bind the preset command spinner to a list of preset commands

        Spinner spiCommands = rootView.findViewById(R.id.spiCommands);
        ArrayAdapter<KeyValueData> adapter =
                new ArrayAdapter<KeyValueData>(getActivity(), android.R.layout.simple_spinner_item, presetCommands );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiCommands.setAdapter(adapter);

        spiCommands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * The user selected a preset command.  Set the data into
             * the data to send text box and the command sent to the
             * pelveTro device.
             */
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Set the text (the preset VALUE) to the text box

                EditText txtSend = getActivity().findViewById(R.id.txtSend);
                // The adapter is built on presetCommands itself, so pos indexes it directly.
                // Position 0 is the placeholder, which the spinner also reports when it is laid
                // out, so it leaves the box as it is and sends nothing.
                if (pos == 0)
                    return;
                txtSend.setText(presetCommands[pos].value);

                // Send the command (same method as the send button)

                sendCommand(getActivity().findViewById(R.id.cmdSend));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }


    /**
     *
     * Update our view with display of serial data sent/received
     * @param data String of data sent/received
     */
    @Override
    public void onSerialDataReceive(String data)
    {
        // getBytes here and new String in the byte overload both use the platform default charset,
        // so the text round-trips unchanged.
        onSerialDataReceive(data.getBytes());
    }


    /**
     * We received a device response.  Update the m_deviceView control with it.  iCommonFragment interface method.
     */
    @Override
    public void onSerialDataReceive(byte[] data)
    {
        String strData = new String(data);
        // Every line ending (CRLF, lone CR or lone LF) becomes CRLF. CRLF comes first in the
        // alternation so that "\r\n" stays one break rather than two; "a\nb\r\nc" becomes
        // "a\r\nb\r\nc".
        m_deviceView.append(strData.replaceAll("(\\r\\n|\\r|\\n)", "\r\n"));
        // The extra 10 px scrolls a little past the last line so it is fully visible.
        m_deviceViewScroller.smoothScrollTo(0, m_deviceView.getBottom() + 10);	// Go to bottom of view
    }

    public void sendCommand(View view){
        // Only the cmdSend id sends anything; any other view is ignored.
        switch(view.getId())
        {
            case R.id.cmdSend:
                EditText txtSend = getActivity().findViewById(R.id.txtSend);

                // Remove leading/trailing whitespace, then replace
                // any <CR> or <LF> tags with actual values. Line breaks that an
                // earlier send left in the box become tags first, so they survive the trim.
                String str = txtSend.getText().toString()
                        .replaceAll("\r", "<CR>")
                        .replaceAll("\n", "<LF>")
                        .trim()
                        .replaceAll("<CR>", "\r")
                        .replaceAll("<LF>", "\n");

                // The text box is rewritten with the converted text, so it shows real line breaks
                // where the tags were.
                txtSend.setText(str);

                MainActivity.WriteToSerial(str);
                break;
            default:
                break;
        }
    }
}
