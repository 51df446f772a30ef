/*
 * Connects the reader to the first bonded Bluetooth device that accepts an RFCOMM socket for the
 * reader's service UUID, trying devices in the set's iteration order. On success it stores the
 * socket and its streams on the reader and sets STATE_CONNECTED. When autoStart is set, it clears
 * that flag and calls reader.start(). With no bonded devices it alerts and sets STATE_FAILED
 * without trying any. A stop requested while this runs closes the connection once setup ends.
 */
package com.obrozo.connection;

import android.bluetooth.BluetoothDevice;

import java.util.Iterator;
import java.util.Set;

final class BluetoothConnectThread extends StoppableThread
{
	private Set bondedDevices;
	private TgStreamReader reader = null;

	public BluetoothConnectThread(TgStreamReader tgStreamReader)
	{
		super();
		reader = tgStreamReader;
		// The bonded set is read once, at construction, so a device bonded later is not tried by
		// this thread.
		bondedDevices = reader.bluetoothAdapter.getBondedDevices();
	}

	public final void run()
	{
		if(bondedDevices.isEmpty())
		{
			reader.alert("TgStreamReader", "There is no bonded device!", true);
			reader.changeState(TgStreamReader.STATE_FAILED);
			return;
		}
		if(reader.bluetoothAdapter.isDiscovering())
			reader.bluetoothAdapter.cancelDiscovery();
		resetStopRequested(false);
		// Binding this thread lets requestStop interrupt it.
		bindCurrentThread();
		Iterator iterator = bondedDevices.iterator();
		// try the bonded devices one by one until a socket connects
		while(iterator.hasNext())
		{
			BluetoothDevice bluetoothdevice = (BluetoothDevice)iterator.next();
			try
			{
				reader.bluetoothSocket = bluetoothdevice.createRfcommSocketToServiceRecord(TgStreamReader.serviceUuid);
				reader.print("TgStreamReader", "build socket: " + reader.bluetoothSocket.toString());
			}
			catch(Exception exception)
			{
				reader.print("TgStreamReader", "build socket: " + exception.toString());
				continue;
			}
			reader.print("TgStreamReader", "before socket connect ");
			try
			{
				reader.bluetoothSocket.connect();
				reader.changeState(TgStreamReader.STATE_CONNECTED);
				reader.print("TgStreamReader", "connected device: " + bluetoothdevice.getName() + ", " + bluetoothdevice.getAddress());
				// The first device that connects wins, and the remaining devices are not tried.
				break;
			}
			catch(Exception exception)
			{
				reader.print("TgStreamReader", "socket connect error: " + exception.toString());
				reader.closeConnection();
			}
		}
		try
		{
			reader.inputStream = reader.bluetoothSocket.getInputStream();
			reader.outputStream = reader.bluetoothSocket.getOutputStream();
			if(reader.autoStart)
			{
				// The flag is cleared before starting, so auto-start fires for this connection
				// only.
				reader.enableAutoStream(false);
				reader.start();
			}
		}
		catch(Exception exception)
		{
			reader.changeState(TgStreamReader.STATE_FAILED);
			if(reader.autoStart)
				reader.enableAutoStream(false);
			reader.closeConnection();
			reader.alert("TgStreamReader", "get input stream: " + exception.toString(), true);
		}
		if(isStopRequested())
			reader.closeConnection();
	}
}
