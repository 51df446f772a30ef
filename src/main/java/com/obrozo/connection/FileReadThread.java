/*
 * Replays the reader's input stream through its parser in chunks of at most readBufferSize bytes,
 * sleeping readIntervalMillis between chunks to pace the replay. It sets STATE_WORKING first and
 * STATE_COMPLETE when no bytes remain available. A stop request or an exception ends the loop.
 */
package com.obrozo.connection;

final class FileReadThread extends StoppableThread
{
    FileReadThread(TgStreamReader tgStreamReader)
    {
        super();
        reader = tgStreamReader;
    }

    public final void run()
    {
        resetStopRequested(false);
        bindCurrentThread();
        reader.changeState(TgStreamReader.STATE_WORKING);
        byte[] array = new byte[reader.readBufferSize];
        reader.print("TgStreamReader", "ReadFileThread: " + Thread.currentThread().getName());
        while(!isStopRequested())
        {
            try
            {
                int c = reader.inputStream.available();
                // With readBufferSize 512 and 1300 bytes waiting, the reads take 512, 512 and 276
                // bytes; then available() returns 0 and the replay completes.
                if(c > reader.readBufferSize)
                {
                    c = reader.readBufferSize;
                }
                else
                {
                    if(c == 0)
                    {
                        reader.changeState(TgStreamReader.STATE_COMPLETE);
                        break;
                    }
                }

                c = reader.inputStream.read(array, 0, c);
                reader.parser.parse(array, c);
                Thread.sleep(reader.readIntervalMillis);
            }
            catch(Exception e)
            {
                // An exception raises an alert and ends the replay: a failing stream does not
                // recover.
                reader.alert("TgStreamReader", e.toString(), true);
                break;
            }
        }
    }

    private TgStreamReader reader;
}
