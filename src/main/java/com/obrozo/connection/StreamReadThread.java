/*
 * Reads live data from the reader's input stream and hands each chunk to the reader's parser. It
 * also writes each chunk to recordStream when recording is enabled. It polls available() until
 * bytes arrive, then reads exactly that many. If no bytes arrive for longer than
 * readTimeoutMillis, it sets STATE_GET_DATA_TIME_OUT and ends; otherwise it runs until a stop is
 * requested.
 */
package com.obrozo.connection;

import android.util.Log;

final class StreamReadThread extends StoppableThread
{
    StreamReadThread(TgStreamReader tgStreamReader)
    {
        super();
        currentTime = 0L;
        waiting = false;
        reader = tgStreamReader;
        waitStartMillis = 0L;
    }

    public final void run()
    {
        resetStopRequested(false);
        bindCurrentThread();
        reader.changeState(TgStreamReader.STATE_WORKING);
        reader.print("TgStreamReader", "ReadThread: " + Thread.currentThread().getName());
        waiting = false;
        byte[] array;
        int c;
        while(!isStopRequested())
        {
            c = 0;
            try
            {
                // wait for data, giving up after the reader's timeout
                while(c == 0 && !isStopRequested())
                {
                    // The wait start is set only at the first empty poll of each wait, so the
                    // timeout counts from just after the last chunk. With readTimeoutMillis 3000,
                    // a chunk handled at time 10000 and nothing after it, the first poll past
                    // 13000 times out.
                    if(!waiting)
                    {
                        this.waiting = true;
                        this.waitStartMillis = System.currentTimeMillis();
                    }

                    c = reader.inputStream.available();
                    if(c == 0)
                    {
                        this.currentTime = System.currentTimeMillis();
                        if(this.currentTime - this.waitStartMillis > reader.readTimeoutMillis)
                        {
                            reader.changeState(TgStreamReader.STATE_GET_DATA_TIME_OUT);
                            return;
                        }

                        try
                        {
                            // A zero sleep adds no delay between polls. The stop flag set by
                            // requestStop ends the wait at its next loop check.
                            Thread.sleep(0L);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Clearing waiting makes the next wait start a fresh timeout.
                waiting = false;
                // The array is sized to the available count, so each chunk is parsed and recorded
                // whole.
                array = new byte[c];
                c = reader.inputStream.read(array, 0, c);
                reader.parser.parse(array, c);
                // Recording follows parsing and needs both recordEnabled and a non-null
                // recordStream.
                if(reader.recordEnabled)
                {
                    if(reader.recordStream != null)
                        reader.recordStream.write(array, 0, c);
                }
            }
            catch(Exception e)
            {
                // Exceptions raise an alert and the loop keeps running until a stop or a timeout;
                // a wait that keeps failing counts towards the timeout as silence does.
                reader.alert("TgStreamReader", "Read thread Ex: " + e.toString(), true);
                if(waiting && System.currentTimeMillis() - this.waitStartMillis > reader.readTimeoutMillis)
                {
                    reader.changeState(TgStreamReader.STATE_GET_DATA_TIME_OUT);
                    return;
                }
            }
        }

        Log.d("TgStreamReader", "ReadThread end");
    }

    private long currentTime;
    private TgStreamReader reader;
    private boolean waiting;
    private long waitStartMillis;
}
