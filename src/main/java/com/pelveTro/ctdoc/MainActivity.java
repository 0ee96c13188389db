/*
 * Main screen that owns the app's two serial links to the device, a USB serial port driven through
 * the usb-serial library and a Bluetooth RFCOMM socket, and routes everything they receive to
 * whichever of two fragments is shown. onCreate probes the attached USB devices into a static
 * list, and the options menu turns that list into checkable entries whose item ids are list
 * indexes. Choosing an entry opens that port at 57600 baud and starts a reader on a single-thread
 * executor. Bluetooth is opened from the menu, read line by line on a worker thread, and checked
 * each second by a timer. Other classes send through the static WriteToSerial, which uses
 * Bluetooth whenever it is marked active.
 */
package com.pelveTro.ctdoc;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends FragmentActivity implements ActionBar.OnMenuVisibilityListener
{

	/**
	 * Bundle key for the selected navigation item.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	/**
	 * Request code passed to startActivityForResult in initBT and matched in onActivityResult, so
	 * the connection is retried once the user has turned Bluetooth on.
	 */
	private static final int ENABLE_BLUETOOTH_INTENT = 1001;
	/**
	 * Set in onCreate and used by the static ShowMessage, so toasts from static code work only
	 * after an instance has been created.
	 */
	public static Context _ApplicationContext;
	// FTDI status messages
	public static final String NO_CT_FTDI = "Please connect a pelveTro FTDI cable";         
	public static final String CT_FTDI_CONNECTED = "Connected to pelveTro FTDI on %1s";     
        
        /**
         * Tracks which fragment is shown; setConsoleActivity and setDataActivity are its only
         * writers, and the console menu item chooses between them by reading it.
         */
        private boolean _ConsoleMode = false;
	/**
	 * Receiver of all incoming serial data from both links; it points at whichever fragment was
	 * last put into the container.
	 */
	private iCommonFragment _CommonFragment;
        private DataFragmentActivity _DataFragment;
        private ConsoleFragmentActivity _ConsoleFragment;
        
        // FTDI Serial variables
	public final String TAG = ConsoleFragmentActivity.class.getSimpleName();
	/**
	 * One thread, so at most one SerialInputOutputManager read loop runs at a time; a later submit
	 * waits until the running one returns.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private SerialInputOutputManager mSerialIoManager;
	/**
	 * Static, so the chosen port survives the activity being recreated and onResume can reopen it;
	 * null means no USB port is selected or opening it failed.
	 */
	private static UsbSerialDriver _FTDIDriver = null;
	/**
	 * Filled in each onCreate, with one entry per driver found on each USB device, or one entry
	 * with a null driver when the prober finds none. Its indexes are the menu item ids built in
	 * onCreateOptionsMenu.
	 */
	public static List<DeviceEntry> _Devices;
	public static DeviceEntry _SelectedDevice;
	/**
	 * Volatile and static because it is read from the static WriteToSerial path and from other
	 * classes through IsConnectionActive.
	 */
	static volatile boolean _FTDIConnectionActive = false;
        
	/**
	 * Remembered on the first Bluetooth menu tap so closeBT and enableDisableBT can tint or clear
	 * its icon; it stays null until then.
	 */
	private MenuItem _BluetoothMenu;
	BluetoothAdapter _BluetoothAdapter;
	BluetoothDevice _BluetoothDevice;
	BluetoothSocket _BluetoothSocket;
	/**
	 * Static so the static sendBTData can write to it without an activity instance.
	 */
	static OutputStream _BluetoothOutputStream;
	InputStream _BluetoothInputStream;
	Thread _BluetoothWorkerThread;
	/**
	 * Holds the bytes of the current incoming line until a newline arrives; it is sized 1024 in
	 * beginListenForBTData.
	 */
	byte[] _BluetoothReadBuffer;
	int _BluetoothReadBufferPosition;
	int _BluetoothCounter;
	/**
	 * Set by closeBT and read by the worker loop on another thread, hence volatile; besides thread
	 * interruption it is the only stop signal the loop checks.
	 */
	volatile boolean _BluetoothStopWorker;
	/**
	 * Set true by the Bluetooth reader thread as it starts its loop; sendBTData and closeBT clear
	 * it.
	 */
	static volatile boolean _BluetoothConnectionActive = false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private Timer _Timer ;
	/**
	 * Timer period in milliseconds, so the Bluetooth socket check runs once a second.
	 */
	private final int REFRESH_RATE = 1000;
	/**
	 * Created during construction on the UI thread, so runnables posted from the timer thread run
	 * on the UI thread.
	 */
	final Handler _Handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

                _ApplicationContext = getApplicationContext();
                
                _Timer = new Timer();
		// First run is immediate, then one every REFRESH_RATE ms; onPause cancels this timer and
		// onResume replaces it.
		_Timer.scheduleAtFixedRate(new TimerSchedule(), 0, REFRESH_RATE);

                final ActionBar actionBar = getActionBar();

                actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                
                // get all USB devices
		_Devices = new ArrayList<DeviceEntry>();
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                
                // For each attached USB device the prober is asked for matching serial drivers;
                // one device can yield several entries, one per driver, and this order is the
                // order of the menu entries built later.
                for (UsbDevice device : usbManager.getDeviceList().values()) 
		{
			List<UsbSerialDriver> drivers = UsbSerialProber.probeSingleDevice(usbManager, device);
                        // Devices without a driver are still listed, so the menu shows them as
                        // Attach FTDI entries; choosing one stores a null driver and opens
                        // nothing.
                        if(drivers.isEmpty())
			{
                        	_Devices.add(new DeviceEntry(device, null));
			}
			else
			{
                        	for (UsbSerialDriver driver : drivers)
				{
					_Devices.add(new DeviceEntry(device, driver));
                        	}
			}
                }
                
                // Shows the data fragment first, which also makes it the receiver of serial data.
                setDataActivity();
	}

	/**
	 * Backward-compatible version of {@link ActionBar#getThemedContext()} that
	 * simply returns the {@link android.app.Activity} if
	 * <code>getThemedContext</code> is unavailable.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Context getActionBarThemedContextCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return getActionBar().getThemedContext();
		} else {
			return this;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
        {
                return ;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
        {
                return ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
                // Find the menu item.
                SubMenu subMenu = menu.getItem(2).getSubMenu();
                // The devices submenu is the one under the third item of the inflated menu; it is
                // rebuilt from _Devices each time the menu is created, and a missing submenu only
                // produces an error toast.
                if(subMenu != null)
                {
                    //remove all existing items
                    subMenu.clear();

                    //look for available devices and list them
                    int i = 0;
                    // Both item id and order are the list index i, which attachFTDI later uses to
                    // look up the entry; the label only shows whether a driver was found.
                    for (DeviceEntry deviceEntry: _Devices)
                    {
                            if (deviceEntry.driver != null)
                            {
                                MenuItem item = subMenu.add(R.id.devicesMenuGroup, i, i, "pelveTro FTDI");
                                item.setCheckable(true);
                            }
                            else
                            {
                                MenuItem item = subMenu.add(R.id.devicesMenuGroup, i, i, "Attach FTDI");
                                item.setCheckable(true);
                            }
                            i++;
                    }
                }
                else
                {
                    ShowMessage("ERROR Menu not found");
                }
                
                return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		
	    switch (item.getItemId()) 
	    {
	    	case R.id.enableBluetooth:
                    _BluetoothMenu = item;
                    enableDisableBT();
                    break;
	    	case R.id.consoleModeEnabledMenu:
                    // Tints the console icon red while console mode is on and clears the tint when
                    // going back to the data view.
                    if(_ConsoleMode == false)
	    	    {
	    		item.getIcon().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.MULTIPLY);
                        setConsoleActivity();
	    	    }
	    	    else
	    	    {
	    		item.getIcon().clearColorFilter();
                        setDataActivity();
	    	    }
	    	    break;
                case R.id.devicesMenu:
                    //dont do anything
                    // everything happens in the submenu
                    break;
	    	default:
                    // Device entries land here. A checked entry is unchecked and its port closed;
                    // an unchecked one is checked and the port at that list index opened.
                    if (item.isChecked()) 
                    {
                        item.setChecked(false);
                        detachFTDI();
                    } 
                    else 
                    {
                        item.setChecked(true);
                        attachFTDI(item.getItemId());
                    }
	    }	
		
	    return super.onOptionsItemSelected(item);
	}

	private void enableDisableBT()
	{
	    try
	    {
                // When either link is active the tap clears the icon and calls closeBT; otherwise
                // it calls initBT and tints the icon red only when initBT returns 1, because 0
                // covers a missing adapter, a pending enable request and no matching device.
                if(_BluetoothConnectionActive == true || _FTDIConnectionActive == true)
                {
                    _BluetoothMenu.getIcon().clearColorFilter();
                    closeBT();
                }
                else
                {
                    if (initBT() == 1)
                    {
                        _BluetoothMenu.getIcon().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.MULTIPLY);
                    }
                }
	    }
	    catch(Exception err)
	    {
		showStatus("Error BT Enable/Disable: - " + err.getMessage());
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Only a successful answer to the enable request from initBT retries the toggle; a refusal
	    // leaves everything off.
	    if(requestCode == ENABLE_BLUETOOTH_INTENT && resultCode == RESULT_OK)
	    {
	    	enableDisableBT();
	    }
	}    
	
	/**
	 * Either link counts, so callers cannot tell from this which one WriteToSerial will use.
	 */
	public static boolean IsConnectionActive()
        {
		return (_BluetoothConnectionActive || _FTDIConnectionActive);
	}
        
	/**
	 * Show a status message as a toast.
	 * 
	 * @param msg
	 *            Status to display.
	 */
	public void showStatus(String msg) 
        {
		ShowMessage(msg);
	};
        
        /**
         * Reuses the cached fragment so its state survives switching, and points _CommonFragment
         * at it so incoming data goes to the fragment now shown.
         */
        private void setDataActivity()
        {
                if(_DataFragment == null)
                {
                    _DataFragment = new DataFragmentActivity();
                }
                _CommonFragment = _DataFragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.container, _DataFragment).commit();
                _ConsoleMode = false;
        }
        
        /**
         * Same pattern as setDataActivity, for the console fragment; the cached instance is
         * created once and reused.
         */
        private void setConsoleActivity()
        {
                if(_ConsoleFragment == null)
                {
                    _ConsoleFragment = new ConsoleFragmentActivity();
                }
                _CommonFragment = _ConsoleFragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.container, _ConsoleFragment).commit();
                _ConsoleMode = true;
        }

	@Override
	public void onMenuVisibilityChanged(boolean isVisible) {
		return;
		
	}
	
	/**
	 * Static so other classes can toast. It relies on _ApplicationContext set in onCreate and,
	 * like any Toast, needs a thread with a Looper; the shown callers run on the UI thread.
	 */
	public static void ShowMessage(String aMessage)
        {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(_ApplicationContext, aMessage, duration);
		toast.show();
	}
	
        
        //USB functions start here
        private void attachFTDI(int deviceId)
        {
            // The item id is used directly as the list index. A port still open is closed first.
            closeFTDI();
            _SelectedDevice = _Devices.get(deviceId);
            // A null driver here, from an Attach FTDI entry, makes openFTDI only stop the reader
            // and start nothing.
            _FTDIDriver = _SelectedDevice.driver;
            openFTDI();
        }

        private void detachFTDI()
        {
            // Leaves _FTDIDriver and _SelectedDevice set, so the next onResume calls openFTDI on
            // the same driver again.
            closeFTDI();
        }
        
	@Override
	public void onPause() 
        {
		super.onPause();
		// Cancels the refresh while paused; the field is nulled so a tick already posted sees null
		// and skips the Bluetooth check.
		if(_Timer != null)
                {
			_Timer.cancel();
			_Timer=null;
			Log.d("DEBUG", "Main activity timer paused");
		}
	}
        
	/**
	 * Runs on the Timer's own thread, so the work is posted to _Handler and done on the UI thread,
	 * where closeBT also touches the menu icon.
	 */
	class TimerSchedule extends TimerTask
        {
		@Override
		public void run() 
                {
			_Handler.post(new Runnable() 
                        {
				@Override
				public void run()
                                {
                                    if (_Timer != null)
                                    {
                                        // A socket that still exists while the active flag is
                                        // false is left over, for example after sendBTData cleared
                                        // the flag on a write failure; closing it releases its
                                        // streams. Exceptions are swallowed so the timer keeps
                                        // running.
                                        if(_BluetoothSocket != null && _BluetoothConnectionActive == false)
                                        {
                                            try 
                                            {
                                                closeBT();
                                            } 
                                            catch (Exception e) 
                                            {
                                                //dont do anything
                                            }
                                        }
                                    }
				}
			});
		}
	};
	
	@Override
	public void onResume() 
        {
		super.onResume();
		// Restarts the refresh that onPause cancelled, stopping the one that onCreate started.
		if(_Timer != null)
			_Timer.cancel();
		_Timer = new Timer();
		_Timer.scheduleAtFixedRate(new TimerSchedule(), 0, REFRESH_RATE);
		Log.d("DEBUG", "Main activity timer started again");
                // Reopens the port chosen before the pause; with no driver set it only stops any
                // running reader.
                openFTDI();
	}        

	@Override
	public void onDestroy() 
        {
		super.onDestroy();
		
		// Free up the COMM thread, the USB port and its reader.
		closeFTDI();
		// Stops the executor from taking new tasks; a read loop already running is ended by the
		// stopIoManager call inside closeFTDI when a driver is set.
		mExecutor.shutdown();
		try 
                {
			closeBT();
		} 
                catch (IOException e) 
                {
			e.printStackTrace();
		}
	}
        
        private void openFTDI()
        {
            Log.d(TAG, "Resumed, _FTDIDriver=" + _FTDIDriver);
            if (_FTDIDriver != null)
            {
                try
                {
                    _FTDIDriver.open();
                    // 57600 baud, 8 data bits, 1 stop bit, no parity; the device end has to use
                    // the same settings.
                    _FTDIDriver.setParameters(57600, 8, 1, UsbSerialDriver.PARITY_NONE);
                    _FTDIConnectionActive = true;
                    // Opening USB ends any Bluetooth link, so WriteToSerial, which checks
                    // Bluetooth first, then writes to this port.
                    closeBT();
                }
                catch (IOException e) 
                {
                    ShowMessage("FTDI Error: " + e.getMessage());
                    Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                    try 
                    {
                        _FTDIDriver.close();
                        _FTDIConnectionActive = false;
                    } 
                    catch (IOException e2) 
                    {
                        // Ignore.
                    }
                    // Clearing the driver stops later onResume calls from retrying this port, and
                    // the early return skips restarting the reader.
                    _FTDIDriver = null;
                    return;
                }
            }
            // Stopped before starting so only one manager reads from the driver; this also runs
            // when no driver is set, which leaves no reader at all.
            stopIoManager();
            startIoManager();
        }
        
        private void closeFTDI()
        {
            if (_FTDIDriver != null)
            {
                try 
                {
                    _FTDIDriver.close();
                    // The flag and the reader are cleared only when close succeeds; on IOException
                    // both stay as they were.
                    _FTDIConnectionActive = false;
                    stopIoManager();
                } 
                catch (IOException e) 
                {
                    Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                }
            }
        }
        
        private void stopIoManager() 
	{
		if (mSerialIoManager != null) 
		{
			Log.i(TAG, "Stopping io manager ..");
			ShowMessage("Stopping");
			// stop asks the library's read loop to end; the reference is dropped so the next start
			// creates a new manager.
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
    	}
    
	private void startIoManager() 
	{
		if (_FTDIDriver != null) 
		{
			Log.i(TAG, "Starting io manager ..");
			ShowMessage("Starting");
			// Each start builds a new manager around the current driver and mListener and queues
			// it on the single executor thread, where its run loop reads until stopped.
			mSerialIoManager = new SerialInputOutputManager(_FTDIDriver, mListener);
			mExecutor.submit(mSerialIoManager);
		}
    	}
    
	/**
	 * Write data over Bluetooth if connected, otherwise to the FTDI device
	 * @param data String to write to the device
	 * @return 1 if written to the FTDI device, otherwise 0
	 */
	public static int WriteToSerial(String data) 
	{
		// Stays 0 on the Bluetooth path and on any USB failure, so 1 means only that a USB write
		// completed.
		int result = 0;
                 
		try 
		{
                    if(_BluetoothConnectionActive)
                    {
                        // Data is written using bluetooth
                        sendBTData(data);
                    }
                    else
                    {
                        // write data using USB serial
                        if (_FTDIDriver != null) 
                        {
                            // Encoded as UTF-8, so a non-ASCII character becomes several bytes;
                            // the write waits at most 1000 ms.
                            byte[] bdata = data.getBytes(Charset.forName("UTF-8"));
                            try 
                            {
                                    _FTDIDriver.write(bdata, 1000);
                                    result = 1;
                            } 
                            catch (IOException e) 
                            {
                                    // Ignore.
                            }
                        }
                    }
		} 
		catch (Exception e) 
		{
			Log.e("ERROR", e.getMessage());
		}
		
		return result;
	}
        
	/**
	 * Receives the notifications when data is read in USB Serial
	 * Pass the data received to the attached Fragment
	 */
        private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() 
	{
		// Only logs; the reader is not restarted, so USB data stops until openFTDI runs again from
		// onResume or a menu attach.
		@Override
        	public void onRunError(Exception e) 
		{
			Log.d(TAG, "Runner stopped.");
            	}

		@Override
        	public void onNewData(final byte[] data) 
		{
			// Called on the executor thread, so the bytes are handed to the UI thread before
			// reaching the fragment; the fragment gets raw chunks as read, not whole lines.
			MainActivity.this.runOnUiThread(new Runnable() 
			{
				@Override
            			public void run() 
				{
					// Common data which is received, is sent to 
					// respective active fragment for display/store
					if(_CommonFragment != null)
					{
						_CommonFragment.onSerialDataReceive(data);
					}
            			}
        		});
		}
    	};
    
	/**
	 * A USB device and its serial driver, or null if no driver was found.
	 */
	public static class DeviceEntry
	{
		public UsbDevice device;
		public UsbSerialDriver driver;
        
		DeviceEntry(UsbDevice device, UsbSerialDriver driver) 
		{
			this.device = device;
			this.driver = driver;
		}
	}
        
        /**
         * Returns 1 only after a socket to a paired device named pelveTro-BT is connected and its
         * reader started, and 0 in every other case; failures are reported as toasts instead of
         * being thrown.
         */
        int initBT()
        {
            try
            {
                _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(_BluetoothAdapter == null)
                {
                    showStatus("No bluetooth device");
                    return 0;
                }
                if(!_BluetoothAdapter.isEnabled())
                {
                    // Asks the user to turn Bluetooth on and returns at once; if they agree,
                    // onActivityResult retries through enableDisableBT.
                    Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableAdapter, ENABLE_BLUETOOTH_INTENT);
                    return 0;
                }

                Set<BluetoothDevice> pairedDevices = _BluetoothAdapter.getBondedDevices();
                // With no paired devices nothing is shown; with paired devices but no usable match
                // a not-found toast appears.
                if(pairedDevices.size() > 0)
                {
                    for(BluetoothDevice blueDevice : pairedDevices)
                    {
                        // Matches by exact device name; if openBT throws for one match, the loop
                        // carries on with the remaining paired devices.
                        if(blueDevice.getName().equals("pelveTro-BT"))
                        {
                            try
                            {
                                _BluetoothDevice = blueDevice;

                                openBT();
                                showStatus("pelveTro Device Found");
                                return 1;
                            }
                            catch(Exception err)
                            {
                                //dont do anything
                            }
                        }
                    }
                    showStatus("No pelveTro Bluetooth Device Found");
                }                
            }
            catch(Exception err)
            {
                showStatus("BT Error: " + err.getMessage());
            }            
            return 0;
        }
        
        void openBT()throws IOException
        {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
            // connect blocks the calling thread until the link is up or fails with IOException,
            // which initBT catches.
            _BluetoothSocket = _BluetoothDevice.createRfcommSocketToServiceRecord(uuid);        
            _BluetoothSocket.connect();
            _BluetoothOutputStream = _BluetoothSocket.getOutputStream();
            _BluetoothInputStream = _BluetoothSocket.getInputStream();

            // Reading starts only after both streams are set, since the worker reads
            // _BluetoothInputStream directly.
            beginListenForBTData();            
        } 
 
        void beginListenForBTData() 
        {
            // Created on the calling thread, so finished lines are delivered on that thread's
            // looper; when called from the menu that is the UI thread.
            final Handler handler = new Handler(); 
                                    
            
            // this is the ASCII code for a newline character      
            final byte delimiter = 10; 

            _BluetoothStopWorker = false;
            _BluetoothReadBufferPosition = 0;
            // Resetting the position and the buffer on each open drops any partial line from a
            // previous connection.
            _BluetoothReadBuffer = new byte[1024];
            _BluetoothWorkerThread = new Thread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // The active flag is set here on the worker thread, so it turns true shortly
                    // after openBT returns rather than inside it.
                    _BluetoothConnectionActive = true;
                    while(!Thread.currentThread().isInterrupted() && !_BluetoothStopWorker) 
                    {
                        try 
                        {
                            // Checking available first lets the loop read only bytes already
                            // received and return to the stop-flag check instead of waiting inside
                            // read.
                            int bytesAvailable = _BluetoothInputStream.available(); 
                            if(bytesAvailable > 0) 
                            {
                                byte[] packetBytes = new byte[bytesAvailable];
                                _BluetoothInputStream.read(packetBytes);
                                for(int i=0;i<bytesAvailable;i++) 
                                {

                                    byte b = packetBytes[i];
                                    // A newline (10) ends a line: the buffered bytes, without the
                                    // newline, become a US-ASCII string posted to the fragment. A
                                    // carriage return is kept, so the bytes 79, 75, 13, 10 arrive
                                    // as a three-character string ending in a carriage return.
                                    if(b == delimiter) 
                                    {
                                        byte[] encodedBytes = new byte[_BluetoothReadBufferPosition];
                                        System.arraycopy(_BluetoothReadBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");

                                        _BluetoothReadBufferPosition = 0;
                                        handler.post(new Runnable() 
                                        {
                                                @Override
                                                public void run()
                                                {
                                                    // _CommonFragment is read when the post runs, so a
                                                    // line arriving during a fragment switch goes to the
                                                    // fragment shown at that moment.
                                                    _CommonFragment.onSerialDataReceive(data);
                                                }
                                        });
                                    } 
                                    else if(_BluetoothReadBufferPosition < _BluetoothReadBuffer.length)
                                    {
                                        // Bytes past the 1024th of one line are dropped until the
                                        // next newline, so a longer line is cut to its first 1024
                                        // bytes.
                                        _BluetoothReadBuffer[_BluetoothReadBufferPosition++] = b;
                                    }
                                }
                            }
                        } 
                        catch (IOException ex) 
                        {
                            try 
                            {
                                // A read error closes the link; closeBT sets the stop flag, which
                                // ends this loop on its next check.
                                closeBT();
                            } 
                            catch (Exception e) 
                            {
                                //dont do anything
                            }
                        }
                     }
                }
            });

            _BluetoothWorkerThread.start();            
        }
 
        /**
         * Static so WriteToSerial can call it; getBytes uses the platform default charset. A write
         * failure only clears the active flag, leaving the socket for the timer check to close.
         */
        static void sendBTData(String msg) throws IOException
        {
            if(_BluetoothOutputStream != null)
            {
                try
                {
                    _BluetoothOutputStream.write(msg.getBytes());        
                }
                catch(Exception err)
                {
                    _BluetoothConnectionActive = false;
                }
            }
        }        
 
        /**
         * Can run on the UI thread or on the worker thread. The active flag is cleared and the
         * stop flag set before the streams close, so the worker loop exits on its next check. The
         * streams and socket are closed but their fields are kept; only _BluetoothDevice is
         * nulled.
         */
        void closeBT() throws IOException
        {
            if(_BluetoothMenu != null)
            {
                _BluetoothMenu.getIcon().clearColorFilter();
            }
            _BluetoothConnectionActive = false;
            _BluetoothStopWorker = true;
            
            if(_BluetoothOutputStream != null)
            {
                _BluetoothOutputStream.close();
            }
            if(_BluetoothInputStream != null)
            {
                _BluetoothInputStream.close();
            }
            if(_BluetoothSocket != null)
            {
                _BluetoothSocket.close();
            }            
            _BluetoothDevice = null;        
        }        
}
