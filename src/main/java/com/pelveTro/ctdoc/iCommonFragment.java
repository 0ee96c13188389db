package com.pelveTro.ctdoc;

/**
 * USB delivers raw byte chunks; Bluetooth delivers whole lines without the newline.
 */
public interface iCommonFragment 
{
        // Interface for MainActivity to update disp (for all fragments) of serial data received
        public void onSerialDataReceive(byte[] Data);
        public void onSerialDataReceive(String Data);
}
