/*
 * Decodes fixed-length frames: two 0xFF sync bytes, then a payload of 64 bytes (first constructor)
 * or 128 bytes (second), then one checksum byte. Parsing state lives in fields, so a frame may be
 * split across several parse calls. A frame that passes the checksum is wrapped in a ChampionData
 * and passed to the handler with code 128. A mismatch is passed to the handler with the payload
 * and the received byte, and raised as an alert.
 */
package com.obrozo.connection;

final class ChampionParser implements StreamParser
{
    private TgStreamReader reader;
    private TgStreamHandler handler;
    /**
     * 1 seeks the first 0xFF, 2 the second, 4 fills the payload and 5 reads the checksum.
     */
    private int state;
    private int payloadLength;
    private int receivedChecksum;
    private int checksum;
    private int payloadIndex;
    private byte payload[];
    private byte currentByte;

    public ChampionParser(TgStreamReader tgstreamreader, TgStreamHandler tgstreamhandler)
    {
        reader = tgstreamreader;
        handler = tgstreamhandler;
        state = 1;
        payloadLength = 64;
        payload = new byte[64];
    }

    public ChampionParser(TgStreamReader tgstreamreader, TgStreamHandler tgstreamhandler, int i)
    {
        reader = tgstreamreader;
        handler = tgstreamhandler;
        state = 1;
        payloadLength = 128;
        payload = new byte[128];
    }

    /**
     * Returns -3 if length exceeds the buffer. Otherwise it returns the status of the last frame
     * completed in this call: 1 for a good frame, -2 for a bad checksum, or 0 if no frame
     * completed.
     */
    public final int parse(byte buffer[], int length)
    {
        if(length > buffer.length)
            return -3;
        int result = 0;
        for(int index = 0; index < length; index++)
        {
            currentByte = buffer[index];
            switch(state)
            {
            case 4: 
                payload[payloadIndex++] = currentByte;
                checksum += 0xff & currentByte;
                if(payloadIndex >= payloadLength)
                    state = 5;
                break;

            case 1: 
                if((0xff & currentByte) == 255)
                    state = 2;
                break;

            case 2: 
                if((0xff & currentByte) == 255)
                {
                    payloadIndex = 0;
                    checksum = 0;
                    state = 4;
                } else
                {
                    state = 1;
                }
                break;

            case 3:
            default:
                break;

            case 5: 
                receivedChecksum = 0xff & currentByte;
                // The expected byte makes the two sync bytes, the payload and itself sum to a
                // multiple of 256. For a payload summing to 100: 100 + 510 = 610, 610 % 256 = 98,
                // and 256 - 98 = 158 is expected.
                checksum = 255 + checksum + 255;
                checksum %= 256;
                checksum = checksum != 0 ? 256 - checksum : 0;
                state = 1;
                if(receivedChecksum != checksum)
                {
                    if(handler != null)
                        handler.onChecksumFail(payload, payloadLength, receivedChecksum);
                    result = -2;
                    reader.alert("ChampionParser", "CheckSum ERROR!!!!!", true);
                } else
                {
                    TgStreamReader.ChampionData championdata = reader.new ChampionData(payload, payloadLength);
                    if(handler != null)
                        handler.onDataReceived(128, 0, championdata);
                    result = 1;
                }
                break;
            }
        }

        return result;
    }
}
