/*
 * Stand-in for the USB serial library's FTDI driver, which no registry serves. It works on
 * Android's USB host API: interface 0 of the device, its bulk IN and OUT endpoints, and FTDI's
 * vendor requests for the line settings.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialDriver {

    public static final int PARITY_NONE = 0;

    private static final int FTDI_REQUEST_TYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int FTDI_SET_BAUD_RATE = 3;
    private static final int FTDI_SET_DATA = 4;
    /** The chip's baud clock; a divisor is counted in eighths of it. */
    private static final int FTDI_BAUD_CLOCK = 3000000;
    /** FTDI's codes for 0/8 to 7/8 of a divisor. */
    private static final int[] FTDI_FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbManager mManager;
    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mWriteEndpoint;
    private UsbRequest mReadRequest;

    UsbSerialDriver(UsbManager manager, UsbDevice device) {
        mManager = manager;
        mDevice = device;
    }

    /**
     * Opens the device, claims interface 0 and takes its bulk endpoints. An open driver is closed
     * first, which ends a read still waiting on the old connection.
     */
    public void open() throws IOException {
        close();
        if (mDevice.getInterfaceCount() == 0) {
            throw new IOException("No interface on " + mDevice.getDeviceName());
        }
        UsbInterface usbInterface = mDevice.getInterface(0);
        UsbEndpoint readEndpoint = null;
        UsbEndpoint writeEndpoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("No bulk endpoints on " + mDevice.getDeviceName());
        }
        UsbDeviceConnection connection = mManager.openDevice(mDevice);
        if (connection == null) {
            throw new IOException("Could not open " + mDevice.getDeviceName());
        }
        UsbRequest readRequest = new UsbRequest();
        if (!connection.claimInterface(usbInterface, true) || !readRequest.initialize(connection, readEndpoint)) {
            connection.close();
            throw new IOException("Could not claim interface 0 of " + mDevice.getDeviceName());
        }
        mConnection = connection;
        mWriteEndpoint = writeEndpoint;
        mReadRequest = readRequest;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int eighths = (FTDI_BAUD_CLOCK * 8 + baudRate / 2) / baudRate;
        int fraction = FTDI_FRACTION_CODES[eighths & 7];
        int divisor = (eighths >> 3) | (fraction << 14);
        control(FTDI_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16);
        control(FTDI_SET_DATA, dataBits | (parity << 8) | ((stopBits == 1 ? 0 : 2) << 11), 0);
    }

    private void control(int request, int value, int index) throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null
                || connection.controlTransfer(FTDI_REQUEST_TYPE_OUT, request, value, index, null, 0, CONTROL_TIMEOUT_MILLIS) < 0) {
            throw new IOException("FTDI request " + request + " failed");
        }
    }

    /**
     * @return the number of bytes written
     */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection connection = mConnection;
        int written = connection == null ? -1 : connection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
        if (written < 0) {
            throw new IOException("Write failed");
        }
        return written;
    }

    /**
     * Waits for the next byte from the device. Each read asks for one byte, as the device may
     * send any number.
     */
    public byte[] read() throws IOException {
        // In this stub, each call returns exactly one byte and waits with no timeout. The
        // library's FTDI driver instead fills a caller's buffer within a timeout and strips the
        // two status bytes at the start of each packet.
        UsbDeviceConnection connection = mConnection;
        UsbRequest request = mReadRequest;
        ByteBuffer buffer = ByteBuffer.allocate(1);
        if (connection == null || request == null || !request.queue(buffer, 1) || connection.requestWait() != request) {
            throw new IOException("Read failed");
        }
        return buffer.array();
    }

    public void close() throws IOException {
        if (mReadRequest != null) {
            mReadRequest.close();
            mReadRequest = null;
        }
        if (mConnection != null) {
            mConnection.releaseInterface(mDevice.getInterface(0));
            mConnection.close();
            mConnection = null;
        }
    }
}
