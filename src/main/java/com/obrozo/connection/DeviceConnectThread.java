/*
 * Connects to the single device already set on the reader, using an RFCOMM socket for the reader's
 * service UUID, and then takes the socket's input and output streams. Success sets
 * STATE_CONNECTED. When autoStart is set, it clears that flag and calls reader.start() once. If
 * getting the streams fails, it sets STATE_FAILED, closes the connection and alerts. A stop
 * requested during setup closes the connection at the end.
 */
package com.obrozo.connection;

final class DeviceConnectThread extends StoppableThread
{
    DeviceConnectThread(TgStreamReader tgstreamreader)
    {
        reader = tgstreamreader;
    }
    private TgStreamReader reader;
    public final void run()
    {
        resetStopRequested(false);
        // Binding this thread lets requestStop interrupt it.
        bindCurrentThread();
        try
        {
            reader.bluetoothSocket = reader.bluetoothDevice.createRfcommSocketToServiceRecord(TgStreamReader.serviceUuid);
            reader.print("TgStreamReader", "will connect device: " + reader.bluetoothDevice.getName() + ", " + reader.bluetoothDevice.getAddress());
            reader.bluetoothSocket.connect();
            reader.changeState(TgStreamReader.STATE_CONNECTED);
        }
        catch(Exception exception)
        {
            // On connect failure the new socket is closed, and only the state and a log line
            // change: no alert is raised.
            reader.closeConnection();
            reader.changeState(TgStreamReader.STATE_FAILED);
            if(reader.autoStart)
                reader.enableAutoStream(false);
            reader.print("TgStreamReader", "Connect to Device failed:" + exception.toString());
            // Returning here skips the stream setup, since there is no connected socket.
            return;
        }
        try
        {
            reader.inputStream = reader.bluetoothSocket.getInputStream();
            reader.outputStream = reader.bluetoothSocket.getOutputStream();
            if(reader.autoStart)
            {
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
