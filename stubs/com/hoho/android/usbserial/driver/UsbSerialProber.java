/*
 * Stand-in for the USB serial library's prober, which no registry serves: it knows only FTDI
 * devices, the cable the app is made for.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    /** USB vendor id of Future Technology Devices International (FTDI). */
    static final int FTDI_VENDOR_ID = 0x0403;

    /**
     * @return one driver for an FTDI device, none for any other device
     */
    public static List<UsbSerialDriver> probeSingleDevice(UsbManager manager, UsbDevice device) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        // In this stub, only FTDI's vendor id yields a driver, unlike the library's prober, which
        // also matches other families of USB serial chips.
        if (device.getVendorId() == FTDI_VENDOR_ID) {
            drivers.add(new UsbSerialDriver(manager, device));
        }
        return drivers;
    }
}
