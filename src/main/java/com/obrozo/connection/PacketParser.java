/*
 * Decodes variable-length packets: two 0xAA sync bytes, a length byte, that many payload bytes and
 * a checksum byte. Parsing state lives in fields, so a packet may span several parse calls. A
 * packet whose checksum matches is walked as a list of rows, each a code followed by its data.
 * Rows with codes 2 to 5, 128 and 131 are passed to the handler, and other codes are skipped. A
 * checksum mismatch is passed to the handler and logged through the reader.
 */
package com.obrozo.connection;

import android.util.Log;

final class PacketParser implements StreamParser
{

    public PacketParser(TgStreamReader tgstreamreader, TgStreamHandler tgstreamhandler)
    {
        reader = tgstreamreader;
        handler = tgstreamhandler;
        state = 1;
        payload = new byte[256];
    }

        /**
         * Returns -3 if length exceeds the buffer. Otherwise it returns the status of the last
         * packet completed in this call: 1 if its checksum matched, -2 if not, or 0 if none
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
            case 1:
                if((0xff & currentByte) == 170)
                {
                    state = 2;
                    break;
                }
                break;

            case 2:
                if((0xff & currentByte) == 170)
                {
                    state = 3;
                } else
                {
                    state = 1;
                }
                break;

            case 3:
                // A length of 0 goes straight to the checksum. The 256-byte payload fits the
                // largest length, 255.
                payloadLength = 0xff & currentByte;
                payloadIndex = 0;
                checksum = 0;
                state = payloadLength == 0 ? 5 : 4;
                break;

            case 4:
                payload[payloadIndex++] = currentByte;
                checksum += 0xff & currentByte;
                if(payloadIndex >= payloadLength)
                    state = 5;
                break;

            case 5:
                receivedChecksum = 0xff & currentByte;
                state = 1;
                // The checksum byte is the low byte of the inverted payload sum: a payload of 0x02
                // 0x20 sums to 34, and 0xff & ~34 is 221.
                if(receivedChecksum != (0xff & ~checksum))
                {
                    if(handler != null)
                        handler.onChecksumFail(payload, payloadLength, receivedChecksum);
                    result = -2;
                    reader.print("Parser", "CheckSum ERROR!!!!!");
                } else
                {
                    // For example, the payload 0x02 0x35 0x80 0x02 0x01 0x00 gives
                    // onDataReceived(2, 53, null), then code 128 with length 2 and value 256.
                    int offset = 0;
                    while(offset < payloadLength) 
                    {
                        // 0x55 bytes in front of a row's code are skipped
                        for(; offset < payloadLength && payload[offset] == 85; offset++){}
                        if(offset >= payloadLength)
                            break;
                        int code = payload[offset] & 0xff;
                        // Codes up to 127 carry exactly one data byte.
                        int dataLength = 1;
                        int dataStart = offset + 1;
                        // codes above 127 are followed by their own length byte
                        if(code > 127)
                        {
                            if(dataStart >= payloadLength)
                                break;
                            int rowLength = payload[dataStart] & 0xff;
                            dataStart++;
                            dataLength = rowLength;
                        }
                        // A row running past the payload end stops the walk. Rows before it have
                        // already been delivered, and the result is still 1.
                        if(dataStart + dataLength > payloadLength)
                            break;
                        switch(code)
                        {
                        case 131: 
                            EEGPower eegpower = new EEGPower(payload, dataStart, dataLength);
                            // An EEGPower that fails isValidate is only logged, never passed to
                            // the handler.
                            if(eegpower.isValidate())
                            {
                                if(handler != null)
                                    handler.onDataReceived(131, 0, eegpower);
                            } else
                            {
                                Log.e("Parser", "EEGPower object is invalidate, start is: " + dataStart + " length is: " + dataLength);
                            }
                            dataStart += dataLength;
                            break;

                        case 128: 
                            // Raw values are delivered only when the row holds exactly two bytes;
                            // other lengths are skipped over.
                            if(dataLength == 2)
                            {
                                int highByte = payload[dataStart] & 0xff;
                                int lowByte = payload[dataStart + 1] & 0xff;
                                // The two bytes form a big-endian signed 16-bit value: 0xFF 0xFE
                                // gives 65534, which is at least 32768, so 65534 - 65536 = -2.
                                int rawValue = ((highByte << 8) | lowByte) >= 32768 ? ((highByte << 8) | lowByte) - 65536 : highByte << 8 | lowByte;
                                if(handler != null)
                                    handler.onDataReceived(128, rawValue, null);
                            }
                            dataStart += dataLength;
                            break;

                        default:
                            dataStart += dataLength;
                            break;

                        case 2:
                        {
                            int value = payload[dataStart] & 0xff;
                            dataStart += dataLength;
                            if(handler != null)
                                handler.onDataReceived(2, value, null);
                            break;
                        }

                        case 3:
                        {
                            int value = payload[dataStart] & 0xff;
                            dataStart += dataLength;
                            if(handler != null)
                                handler.onDataReceived(3, value, null);
                            break;
                        }

                        case 4:
                        {
                            int value = payload[dataStart] & 0xff;
                            dataStart += dataLength;
                            if(handler != null)
                                handler.onDataReceived(4, value, null);
                            break;
                        }

                        case 5:
                        {
                            int value = payload[dataStart] & 0xff;
                            dataStart += dataLength;
                            if(handler != null)
                                handler.onDataReceived(5, value, null);
                            break;
                        }
                        }
                        // Every row, even one with an unhandled code, moves the offset past its
                        // data.
                        offset = dataStart;
                    }
                    result = 1;
                }
                break;
            }
        }

        return result;
    }

    private TgStreamReader reader;
    private TgStreamHandler handler;
    /**
     * 1 and 2 seek the sync bytes, 3 reads the length, 4 fills the payload and 5 checks the
     * checksum.
     */
    private int state;
    private int payloadLength;
    private int receivedChecksum;
    private int checksum;
    private int payloadIndex;
    private byte payload[];
    private byte currentByte;
}
