/*
 * Shows live readings from a serial-attached metering device and lets the user switch its three
 * relays. A Timer ticks once per REFRESH_RATE and posts refreshView to _Handler. refreshView walks
 * a setup sequence (DIN, SIM, version, sensor config, first values), sending one query per tick
 * until each answer arrives, then polls periodically and renders readings and diagnostics. Replies
 * arrive through onSerialDataReceive, which frames them between '[' and ']', dispatches on the tag
 * after the first '+', and stores results in the fields refreshView reads. sendCommand records
 * each query in _PreviousCommandQueue so GSM and ERMR replies can be matched to the query that
 * asked for them.
 */
package com.pelveTro.ctdoc;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DataFragmentActivity extends Fragment implements iCommonFragment
{
	private View _RootView;
	private TextView _DataView,_DiagView,_DiagHeadingView;
	/**
	 * Timer period in milliseconds; each period is one tick of _SecondsCounter, so the modulo
	 * checks in refreshView count in ticks of this length.
	 */
	private final int REFRESH_RATE=1000;
	final Handler _Handler=new Handler();
	private Timer _Timer;
	/**
	 * Incremented once per tick and wrapped to 0 at 65535; after the wrap, 0 passes both the %5
	 * and %10 checks.
	 */
	private int _SecondsCounter;
	final static String GET_DEVICE_STATUS="CT-STAT;";
	final static String GET_VALUES_COMMAND="CT-SV1;";
	final static String GET_DIN_COMMAND="CT-GSM1;";
	final static String GET_SIM_COMMAND="CT-GSM3;";
	final static String GET_CSQ_COMMAND="CT-GSM2;";
	final static String GET_DEVICE_VERSION="CT-VER;";
	final static String GET_SENSOR_CONFIG_COMMAND="CT-ERMR712,32;";
	final static String GET_RELAY_CONFIG_COMMAND="CT-ERMR681,28;";
	/**
	 * Upper bound on _PreviousCommandQueue; sendCommand drops the oldest entry before adding an
	 * eleventh.
	 */
	private final int _PreviousCommandMax=10;
	private String _DebugMsg="";
	
	//Bit definition for system configuration
	static final int SYS_CFG_1_TEMP_ANA=0,SYS_CFG_1_TEMP_DIG=1,SYS_CFG_1_PYRANO=2,SYS_CFG_1_LEAK=3,SYS_CFG_1_ALERT_NOTIFY=4,
			SYS_CFG_1_REPORT_VAH=5,SYS_CFG_1_ZIGBEE=6,SYS_CFG_1_ZWAVE=7;
	/**
	 * Bit positions in _SysConfigValue0: bits 0–3 decide which current sensors receive a power
	 * group, and bit 7 enables flow display and diagnosis.
	 */
	static final int SYS_CFG_0_I1=0,SYS_CFG_0_I2=1,SYS_CFG_0_I3=2,SYS_CFG_0_I4=3,
			SYS_CFG_0_PHASE_ADJ=4,SYS_CFG_0_I_ABS=5,SYS_CFG_0_V=6,SYS_CFG_0_FLOW=7;
	/**
	 * refreshView treats _DIN and _SIM as received only at 15 or more characters, and _VER once it
	 * is non-empty; it keeps re-requesting each until then.
	 */
	private String _DIN="",_SIM="",_CSQ="",_VER="";
	/**
	 * _STAT holds the relay on/off bits from the status reply, bit n for relay n. _STAT_OLD holds
	 * the bits last applied to the switches, so a switch is set only when its bit changes.
	 */
	private int _STAT=0,_STAT_OLD=0;
	private String _VERCONFIG="";
	/**
	 * Stays 0 until the first values request goes out during setup; resetVariables sets it back to
	 * 0.
	 */
	private int _ValuesCmdSent=0;
	/**
	 * Parsed from the first two hex pairs of the sensor config reply. refreshView reads 0 in
	 * _SysConfigValue0 as "not configured yet" and sends another config request.
	 */
	private int _SysConfigValue0,_SysConfigValue1;
	/**
	 * Sent commands in send order, oldest first; used to decide which query a GSM or ERMR reply
	 * answers.
	 */
	private ArrayList _PreviousCommandQueue=new ArrayList();
	/**
	 * Number of temperature values taken from the last T field, capped at the 8 slots of
	 * _Temperature.
	 */
	private int _TemperatureCount;
	//Header value format is as below
	//[I1,I2,I3,I4,phi,CTC,VAR,ABS]
	//Extended header
	//[V,F]
	//IYY,PYYYY,AYYYYY,BYYYYY,UYYYY,YYYY:------
	//TXY,XY,XY-----
	//12:+SVO+V234.40:P308.8|0.200,21.700,315223.800,72.700,0.600:I.136:TZ0.00,-55.00,-55.00,-55.00:
	
	//11:+SVO+V236.61:P1892.6|3.700,433.800,6524276.900,77470.400,0.900:I2.335,321.700,0.000,0.000,0.000:
	private StringBuilder _CTResponse=new StringBuilder();
	/**
	 * Set per sensor from _SysConfigValue0 each time a P field is parsed; only enabled sensors are
	 * displayed and diagnosed.
	 */
	private boolean[] _CurrentSensorEnabled=new boolean[4];
	private float _Voltage;
	private float[] _Current=new float[4];
	private float[] _PowerW=new float[4];
	private float[] _PowerWH=new float[4];
	private float[] _PowerWHN=new float[4];
	private float[] _PowerFactor=new float[4];
	private float[] _Temperature=new float[8];
	private float[] _Flow=new float[2];
	
	private Switch[] _SwitchRelay;
	private CompoundButton.OnCheckedChangeListener _OnCheckChangedListener;
	/**
	 * One character per relay from the relay config reply, '-' until one is received; refreshView
	 * shows a relay's switch only when its character is 'A'.
	 */
	private char[] _RelayConfig=new char[]{'-','-','-'};
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		 _RootView=inflater.inflate(R.layout.activity_data,container,false);
		 _DataView=_RootView.findViewById(R.id.txtData);
		 _DataView.setText("Ready! ("+android.os.Process.myPid()+")");
		 _DiagView=_RootView.findViewById(R.id.txtDiag);
		 _DiagView.setText("");
		 _DiagHeadingView=_RootView.findViewById(R.id.txtDiagHeading);
		 
		 //Initialize timer
		 _Timer=new Timer();
		 // Started here and again in onResume, which cancels this one first so only one timer
		 // posts refreshes.
		 _Timer.scheduleAtFixedRate(new TimerSchedule(),0,REFRESH_RATE);

		 // The array and listener outlive a recreated view, so only their contents are rebound to
		 // the new layout's switches.
		 if(_SwitchRelay==null)
		 {
			 _SwitchRelay=new Switch[3];
		 }
		 
		 _SwitchRelay[0]=_RootView.findViewById(R.id.switchRelay1);
		 _SwitchRelay[1]=_RootView.findViewById(R.id.switchRelay2);
		 _SwitchRelay[2]=_RootView.findViewById(R.id.switchRelay3);
		 
		 for(int relayIndex=0;relayIndex<3;relayIndex++)
		 {
			 // One listener instance serves all three switches; toggleRelay tells them apart by
			 // view id.
			 if(_OnCheckChangedListener==null)
			 {
				 _OnCheckChangedListener=new CompoundButton.OnCheckedChangeListener()
				 {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
					{
						toggleRelay(buttonView);
					}
				};
			 }
			_SwitchRelay[relayIndex].setOnCheckedChangeListener(_OnCheckChangedListener);
		 }
		 return _RootView;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(_Timer!=null)
		{
			//Pause data timer as app is no more interactive
			_Timer.cancel();
			// Nulling the field also makes any tick already posted to _Handler skip refreshView,
			// because the runnable checks _Timer first.
			_Timer=null;
			Log.d("DEBUG","Timer paused");
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		//Initialize timer, stopping the one that onCreateView started
		if(_Timer!=null)
			_Timer.cancel();
		_Timer=new Timer();
		_Timer.scheduleAtFixedRate(new TimerSchedule(),0,REFRESH_RATE);
		Log.d("DEBUG","Timer started again");
	}
	
	@Override
	public void onSerialDataReceive(String SerialData)
	{
		// Converts with the platform default charset and feeds the byte path, so both entry points
		// share the framing state in _CTResponse.
		onSerialDataReceive(SerialData.getBytes());
	}

	@Override
	public void onSerialDataReceive(byte[] SerialData)
	{
		try
		{
			//Parse and get the values from serial string
			for(int byteIndex=0;byteIndex<SerialData.length;byteIndex++)
			{
				// '[' starts a new frame and discards any unterminated partial data.
				if(SerialData[byteIndex]=='[')
				{
					_CTResponse.delete(0,_CTResponse.length());
				}
				else if(SerialData[byteIndex]==']')
				{
					String dataString=_CTResponse.toString();
					// For the frame "[12:+SVO+V234.40:P...]" this gives "12:", the tag "SVO" and
					// the payload "V234.40:P..."; any text after a third '+' is ignored.
					String[] dataArray=dataString.split("\\+",-1);
					if(dataArray.length>=3)
					{
						if(dataArray[1].equals("SVO"))
						{
							if(dataArray[2].length()>0)
							{
		
								try
								{
									
									String[] valuesArray=dataArray[2].split("\\:",-1);
									for(int index=0;index<valuesArray.length;index++)
									{
										String valuesArrayValue=valuesArray[index];
										if(!valuesArrayValue.equals("") && valuesArrayValue.charAt(0)=='V') //Voltage
										{
											_Voltage=Float.parseFloat(valuesArrayValue.substring(1));
										}
										else if(!valuesArrayValue.equals("") && valuesArrayValue.charAt(0)=='P') //Power
										{
											String powerValueString=valuesArrayValue.substring(1); //Remove the Power Identifier
											// Worked example:
											// "P308.8|0.200,21.700,315223.800,72.700,0.600" with
											// only sensor 1 enabled gives it current 0.2, W 21.7,
											// WH 315223.8, WH- 72.7 and power factor 0.6; 308.8 is
											// not stored.
											String[] powerValues=powerValueString.split("\\|",-1);
											int powerIndex=0;
											for(int sensorIndex=0;sensorIndex<4;sensorIndex++)
											{
												if(((_SysConfigValue0 & (1<<sensorIndex))>0))
												{
													_CurrentSensorEnabled[sensorIndex]=true;
													// One "|" group follows the first value for each enabled
													// sensor, in bit order. Disabled sensors take no
													// group. If there are fewer groups than enabled
													// sensors, the later sensors keep their previous
													// readings.
													if(powerValues.length>=powerIndex+2)
													{
														String[] powerSensorValues=powerValues[powerIndex+1].split("\\,",-1);
														powerIndex++;
														_Current[sensorIndex]=Float.parseFloat(powerSensorValues[0]);
														_PowerW[sensorIndex]=Float.parseFloat(powerSensorValues[1]);
														_PowerWH[sensorIndex]=Float.parseFloat(powerSensorValues[2]);
														_PowerWHN[sensorIndex]=Float.parseFloat(powerSensorValues[3]);
														_PowerFactor[sensorIndex]=Float.parseFloat(powerSensorValues[4]);
													}
												}
												else
												{
													_CurrentSensorEnabled[sensorIndex]=false;
												}
											}
										}
										else if(!valuesArrayValue.equals("") && valuesArrayValue.charAt(0)=='T') //Temperature
										{
											String temperatureValueString=valuesArrayValue.substring(1); //Remove the Temperature Identifier
											String[] temperatureValues=temperatureValueString.split("\\,",-1);
											// The count is the number of comma-separated pieces
											// minus one. So "T21.5,22.0," gives 2 readings, and
											// without a trailing comma the last value is not read.
											_TemperatureCount=temperatureValues.length-1;
											if(_TemperatureCount>8)
												_TemperatureCount=8;
											for(int tempIndex=0;tempIndex<_TemperatureCount;tempIndex++)
											{
												_Temperature[tempIndex]=Float.parseFloat(temperatureValues[tempIndex]);
											}
										}
										else if(!valuesArrayValue.equals("") && valuesArrayValue.charAt(0)=='F') //Flow
										{
											String flowValueString=valuesArrayValue.substring(1); //Remove the flow Identifier
											String[] flowValues=flowValueString.split("\\,",-1);
											// Up to two values are kept; refreshView shows
											// _Flow[0] as the rate and _Flow[1] as litres.
											int flowCount=flowValues.length;
											if(flowCount>2)
												flowCount=2;
											for(int flowIndex=0;flowIndex<flowCount;flowIndex++)
											{
												_Flow[flowIndex]=Float.parseFloat(flowValues[flowIndex]);
											}
										}
									}
								}
								catch(Exception ex)
								{
									Log.d("CT",ex.getMessage());
								}
							}
						}
						else if(dataArray[1].equals("GSM")) //Get the CSQ, DIN and SIM details
						{
							if(dataArray[2].length()>0)
							{
								// A GSM reply does not say which query it answers. The oldest
								// queued CSQ, DIN or SIM query claims the payload and all copies
								// of that query are cleared; if none is queued, the reply is
								// dropped.
								for(int queueIndex=0;queueIndex<_PreviousCommandQueue.size();queueIndex++)
								{
									if(_PreviousCommandQueue.get(queueIndex).equals(GET_CSQ_COMMAND))
									{
										_CSQ=dataArray[2];
										clearCommand(GET_CSQ_COMMAND);
										break;
									}
									else if(_PreviousCommandQueue.get(queueIndex).equals(GET_DIN_COMMAND))
									{
										_DIN=dataArray[2];
										clearCommand(GET_DIN_COMMAND);
										break;
									}
									else if(_PreviousCommandQueue.get(queueIndex).equals(GET_SIM_COMMAND))
									{
										_SIM=dataArray[2];
										clearCommand(GET_SIM_COMMAND);
										break;
									}
								}
							}
						}
						else if(dataArray[1].equals("STA"))
						{
							try
							{
								// A non-numeric status leaves _STAT unchanged.
								_STAT=Integer.parseInt(dataArray[2]);
							}
							catch(Exception ex){}
						}
						else if(dataArray[1].equals("VER"))
						{
							_VER=dataArray[2];
						}
						else if(dataArray[1].equals("CONFIG"))
						{
							_VERCONFIG=dataArray[2];
						}
						else if(dataArray[1].equals("ERMR"))
						{
							// As with GSM, the oldest queued relay or sensor config query decides
							// how an ERMR payload is read. A payload too short for that query
							// leaves the query queued, and the scan moves on to later entries.
							for(int queueIndex=0;queueIndex<_PreviousCommandQueue.size();queueIndex++)
							{
								if(_PreviousCommandQueue.get(queueIndex).equals(GET_RELAY_CONFIG_COMMAND))
								{
									//8800000000000000000000000000
									if(dataArray[2].length()>=27)
									{
										_RelayConfig[0]=dataArray[2].charAt(0);
										_RelayConfig[1]=dataArray[2].charAt(9);
										_RelayConfig[2]=dataArray[2].charAt(18);
										clearCommand(GET_RELAY_CONFIG_COMMAND);
										break;
									}
								}
								else
								{
									if(_PreviousCommandQueue.get(queueIndex).equals(GET_SENSOR_CONFIG_COMMAND))
									{
										//0E:10:000000000000000000000000000000000000000000000000000000000000000100000000000000000000000000000000000000000000000000000000000000010000000000000000000001C10000000000000000000000001C100000000010041
										if(dataArray[2].length()>=4)
										{
											try
											{
												// Characters 0–1 and 3–4 are read as hex, skipping
												// the ':' at index 2. For "0E:10:..." this gives 14
												// (sensors I2–I4 enabled) and 16 (only
												// SYS_CFG_1_ALERT_NOTIFY, so no temperature
												// display).
												_SysConfigValue0=Integer.parseInt(dataArray[2].substring(0,2),16);
												_SysConfigValue1=Integer.parseInt(dataArray[2].substring(3,5),16);
												clearCommand(GET_SENSOR_CONFIG_COMMAND);
												break;
											}
											catch(Exception ex)
											{
												Log.d("CT",ex.getMessage());
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// All other bytes, including any that arrive before the first '[', are
					// appended to the current frame.
					_CTResponse.append(Character.toChars(SerialData[byteIndex]));
				}
			}
		}
		catch(Exception err)
		{
			// Any failure stops processing of the remaining bytes in this call and shows the
			// exception message in the data view.
			_DataView.setText(err.getMessage());
		}
	}

	//This is required as the switch needs to be removed before update and need to be added back or else it causes recursion
	public void changeSwitchState(int index,boolean changeValue)
	{
		// Without detaching, setChecked would fire toggleRelay and send a relay command for a
		// state the device itself reported.
		_SwitchRelay[index].setOnCheckedChangeListener(null);
		_SwitchRelay[index].setChecked(changeValue);
		_SwitchRelay[index].setOnCheckedChangeListener(_OnCheckChangedListener);
	}
	
	//Event triggers on Relay switch click
	public void toggleRelay(View view)
	{
		// Index stays 0 for any other view id.
		int index=0;
		switch(view.getId())
		{
		case R.id.switchRelay1:
			index=0;
			break;
		case R.id.switchRelay2:
			index=1;
			break;
		case R.id.switchRelay3:
			index=2;
			break;
		default:
			break;
		}
		// Inverts the relay's last reported state: a set bit sends "CT-R<n>F;", a clear bit sends
		// "CT-R<n>N;", so relay 2 with _STAT 4 sends "CT-R2F;". The status query that follows lets
		// the next status reply update _STAT.
		if((_STAT & 1<<index) >0)
		{
			sendCommand("CT-R"+index+"F;");
		}
		else
		{
			sendCommand("CT-R"+index+"N;");
		}
		sendCommand(GET_DEVICE_STATUS);
	}
	
	void sendCommand(String cmd)
	{
		MainActivity.WriteToSerial(cmd);
		// Dropping index 0 discards the oldest query, so a later reply can no longer be matched to
		// it.
		if(_PreviousCommandQueue.size()>=_PreviousCommandMax) //Remove top command
		{
			_PreviousCommandQueue.remove(0);
		}
		_PreviousCommandQueue.add(cmd);
	}
	
	void clearCommand(String cmd)
	{
		// Collects every equal entry first and then removes them together, so duplicates left by
		// repeated polling are all cleared.
		ArrayList commandQueue=new ArrayList();
		for(int queueIndex=0;queueIndex<_PreviousCommandQueue.size();queueIndex++)
		{
			if(_PreviousCommandQueue.get(queueIndex).equals(cmd))
			{
				commandQueue.add(_PreviousCommandQueue.get(queueIndex));
			}
		}
		_PreviousCommandQueue.removeAll(commandQueue);
	}
	
	/**
	 * Clears readings and setup progress except _DIN, which the caller clears on disconnect, and
	 * hides all relay switches and unchecks them without sending commands. _SysConfigValue1,
	 * _STAT, _VERCONFIG, _RelayConfig, temperatures, flow and the sensor-enabled flags keep their
	 * values.
	 */
	void resetVariables()
	{
		_SIM="";
		_CSQ="";
		_VER="";
		// Zeroing this forces the config request step again once DIN, SIM and version are known.
		_SysConfigValue0=0;
		_ValuesCmdSent=0;
		_STAT_OLD=0;
		_Voltage=0;
		for(int sensorIndex=0;sensorIndex<4;sensorIndex++)
		{
			_Current[sensorIndex]=0;
			_PowerW[sensorIndex]=0;
			_PowerWH[sensorIndex]=0;
			_PowerWHN[sensorIndex]=0;
			_PowerFactor[sensorIndex]=0;
		}
		_DataView.setText("");
		_DiagView.setText("");
		_DiagHeadingView.setBackgroundColor(getResources().getColor(R.color.ColStateInactive));
		_SwitchRelay[0].setVisibility(View.GONE);
		changeSwitchState(0,false);
		
		_SwitchRelay[1].setVisibility(View.GONE);
		changeSwitchState(1,false);
		
		_SwitchRelay[2].setVisibility(View.GONE);
		changeSwitchState(2,false);
		
	}
	
	/**
	 * Runs on _Handler's thread once per tick and sends at most one setup query per tick until all
	 * setup data is present. The DIN and version branches reset state, so losing the connection or
	 * the DIN restarts the whole sequence.
	 */
	void refreshView()
	{
		StringBuilder displayMessage=new StringBuilder();
		if(!_DebugMsg.equals(""))
		{
			displayMessage.append("Debug:["+_DebugMsg+"]\r\n");
		}

		if(!MainActivity.IsConnectionActive())
		{
			displayMessage.append("No connection to device");
			_DIN="";
			resetVariables();
			_DataView.setText(displayMessage.toString());
		}
		else if(_DIN.length()<15) //Partial data
		{
			displayMessage.append("Waiting for device...");
			// Sent on every tick while waiting, so several DIN queries can pile up in the queue;
			// the GSM reply that claims them clears them all.
			sendCommand(GET_DIN_COMMAND);
			resetVariables();
			_DataView.setText(displayMessage.toString());
		}
		else if(_SIM.length()<15) //Partial data
		{
			displayMessage.append("Acquiring communication parameters...");
			sendCommand(GET_SIM_COMMAND);
			_DataView.setText(displayMessage.toString());
		}
		else if(_VER.equals(""))
		{
			displayMessage.append("Acquiring version info...");
			sendCommand(GET_DEVICE_VERSION);
			resetVariables();
			_DataView.setText(displayMessage.toString());
		}
		else if(_SysConfigValue0==0) //not configured
		{
			displayMessage.append("Acquiring config...");
			sendCommand(GET_SENSOR_CONFIG_COMMAND);
			_DataView.setText(displayMessage.toString());
		}
		else if(_ValuesCmdSent==0)
		{
			displayMessage.append("Acquiring values...");
			sendCommand(GET_VALUES_COMMAND);
			_ValuesCmdSent=1;
			_DataView.setText(displayMessage.toString());
		}
		else
		{
			int csq=0;
			// In steady state, status and CSQ are polled every 5 ticks, and relay config, sensor
			// config and values every 10. At a 1000 ms rate that is every 5 and 10 seconds.
			if(_SecondsCounter%5==0) //Refresh states
			{
				sendCommand(GET_DEVICE_STATUS);
				sendCommand(GET_CSQ_COMMAND);
			}
			
			if(_SecondsCounter%10==0) //Refresh configuration
			{
				sendCommand(GET_RELAY_CONFIG_COMMAND);
				sendCommand(GET_SENSOR_CONFIG_COMMAND);
				sendCommand(GET_VALUES_COMMAND);
			}
			 
			displayMessage.append("DIN: "+_DIN+"\r\n");
			displayMessage.append("SIM: "+_SIM+"\r\n");
			displayMessage.append("Version: "+_VER+"("+_VERCONFIG+")\r\n");
			displayMessage.append("CSQ: "+_CSQ+"\r\n");
			String csqValue=_CSQ;
			if(csqValue.length()>2)
			{
				// Only the value before the comma is parsed, so a reply like "15,99" becomes 15.
				csqValue=csqValue.split(",")[0];
			}
			
			String strStrength="-";
			try
			{
				csq=Integer.parseInt(csqValue);
				// Only 0–30 is converted, giving 2·csq − 113, so 15 becomes −83 dBm. Other
				// numbers, such as 99, show "-" but keep their raw value in csq for the diagnosis
				// below.
				if(csq>=0 && csq <=30)
				{
					//Convert to dBm
					csq=csq-111+(csq-2);
					strStrength=Integer.toString(csq);
				}
			}
			catch(Exception ex){}

			displayMessage.append("Signal Strength: "+strStrength+" dBm\r\n");
			
			displayMessage.append("Voltage: "+_Voltage+"\r\n\r\n");
			for(int index=0;index<4;index++)
			{
				if(!_CurrentSensorEnabled[index])
					continue;
				
				displayMessage.append("Current"+(index+1)+": "+_Current[index]+"\r\n");
				displayMessage.append("Power(W)"+(index+1)+": "+_PowerW[index]+"\r\n");
				displayMessage.append("Power(WH)"+(index+1)+": "+_PowerWH[index]+"\r\n");
				displayMessage.append("Power(WH-)"+(index+1)+": "+_PowerWHN[index]+"\r\n");
				displayMessage.append("Power Factor"+(index+1)+": "+_PowerFactor[index]+"\r\n\r\n");
			}

			// Temperatures are listed when either temperature bit of _SysConfigValue1 is set.
			if(((_SysConfigValue1 & (1<<SYS_CFG_1_TEMP_ANA))>0) || ((_SysConfigValue1 & (1<<SYS_CFG_1_TEMP_DIG))>0))
			{
				for(int index=0;index<_TemperatureCount;index++)
				{
					displayMessage.append("Temperature"+(index+1)+":"+_Temperature[index]+"\r\n");
				}
				displayMessage.append("\r\n");
			}
			if((_SysConfigValue0 & (1<<SYS_CFG_0_FLOW))>0)
			{
				displayMessage.append("Flow Rate:"+_Flow[0]+"\r\n");
				displayMessage.append("Flow (L):"+_Flow[1]+"\r\n\r\n");
			}
			
			displayMessage.append("Relay: ");
			for(int index=0;index<3;index++)
			{
				displayMessage.append(_RelayConfig[index]+" ");
				if(_RelayConfig[index]=='A') //Show the switch for this relay
				{
					_SwitchRelay[index].setVisibility(View.VISIBLE);
					// Example: with relay 2 set to 'A', _STAT 5 and _STAT_OLD 1, switch 2 is
					// turned on and _STAT_OLD becomes 5; relays 0 and 1 are left alone because
					// their bits match.
					if((_STAT_OLD & (1<<index)) != (_STAT & (1<<index)))
					{
						if((_STAT & (1<<index)) >0)
						{
							changeSwitchState(index,true);
						}
						else
						{
							changeSwitchState(index,false);
						}
						_STAT_OLD=(_STAT_OLD & ~(1<<index)) | (_STAT & (1<<index));
					}
				}
				else
				{
					_SwitchRelay[index].setVisibility(View.GONE);
				}
			}

			displayMessage.append("\r\nSTAT:"+_STAT+"\r\n");
			
			StringBuilder diagMessage=new StringBuilder();
			// Each problem adds a numbered line and counts as critical or warning; the heading
			// colour reflects the worst level found.
			int point=1,critical=0,warning=0;
			// With the conversion above, CSQ 0 to 9 is flagged (9 gives −95 dBm). csq stays 0 when
			// the reply can't be parsed, and 0 is not flagged.
			if(csq<-93)
			{
				diagMessage.append(point++ +". Low signal strength. Consider an external antenna.\r\n");
				critical++;
			}
			if(_Voltage<=80.0f)
			{
				diagMessage.append(point++ +". No mains power\r\n");
				critical++;
			}
			
			for(int index=0;index<4;index++)
			{
				if(_CurrentSensorEnabled[index])
				{
					// A power factor of 0 or below is a warning; a positive value below 0.5 is
					// critical.
					if(_PowerFactor[index]==0.0f)
					{
						diagMessage.append(point++ +". No power detected on CT Sensor "+(index+1)+".\r\n");
						warning++;
					}
					else if(_PowerFactor[index]<0.0f)
					{
						diagMessage.append(point++ +". CT Sensor "+(index+1)+" may be reversed.\r\n");
						warning++;
					}
					else if(_PowerFactor[index]<0.5)
					{
						diagMessage.append(point++ +". CT Sensor "+(index+1)+" may not be closed properly or Sensor may be attached to the wrong phase.\r\n");
						critical++;
					}
				}
			}
			
			//Diagnose temperature sensors
			if(((_SysConfigValue1 & (1<<SYS_CFG_1_TEMP_ANA))>0) || ((_SysConfigValue1 & (1<<SYS_CFG_1_TEMP_DIG))>0))
			{
				for(int index=0;index<_TemperatureCount;index++)
				{
					// A reading of exactly 0.0 counts as faulty, as does anything below −10.
					if(_Temperature[index]<-10.0f || _Temperature[index]==0.0f)
					{
						diagMessage.append(point++ +". Temperature Sensor "+(index+1)+" may be faulty.\r\n");
						critical++;
					}
				}
			}
			
			if(((_SysConfigValue0 & (1<<SYS_CFG_0_FLOW))>0) && _Flow[0] <1.0f){
				diagMessage.append(point++ +". No flow detected\r\n");
				critical++;
			}
			// Critical wins over warning when both occur; the text lists every finding in either
			// case.
			if(critical>0)
			{
				_DiagView.setText(diagMessage.toString());
				_DiagHeadingView.setBackgroundColor(getResources().getColor(R.color.ColStateError));
			}
			else if(warning>0)
			{
				_DiagView.setText(diagMessage.toString());
				_DiagHeadingView.setBackgroundColor(getResources().getColor(R.color.ColStateWarning));
			}
			else
			{
				_DiagView.setText("Working as expected!");
				_DiagHeadingView.setBackgroundColor(getResources().getColor(R.color.ColStateNormal));
				_DiagHeadingView.invalidate();
			}
			
			_DataView.setText(displayMessage.toString());
		}
	}
	
	class TimerSchedule extends TimerTask
	{
		@Override
		public void run()
		{
			// TimerTask runs on the Timer's own thread, so the work is posted to _Handler and runs
			// on the thread that created the fragment, where views may be touched.
			_Handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Skips ticks that were posted before onPause cancelled the timer.
					if(_Timer!=null)
					{
						_SecondsCounter++;
						if(_SecondsCounter>=65535)
						{
							_SecondsCounter=0;
						}
						try
						{
							refreshView();
						}
						catch(Exception ex)
						{
							// A failing refresh is only logged, so the exception does not escape
							// the posted runnable and later ticks still run.
							Log.d("ERR",ex.getMessage());
						}
					}
				}
			});
		}
	}
}
