/*
 * Stand-in for the USB serial library's reader loop, which no registry serves: it hands what the
 * driver reads to a listener until it is stopped or the read fails.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialDriver mDriver;
    private final Listener mListener;
    private volatile boolean mStopped = false;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        mDriver = driver;
        mListener = listener;
    }

    /**
     * Stops the loop after the read under way; closing the driver ends that read.
     */
    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        try {
            while (!mStopped) {
                // Each onNewData here gets the one byte the stub driver reads, whereas the
                // library's loop passes on whatever a buffered read collected.
                byte[] data = mDriver.read();
                if (!mStopped) {
                    mListener.onNewData(data);
                }
            }
        } catch (IOException e) {
            if (!mStopped) {
                mListener.onRunError(e);
            }
        }
    }
}
