package com.obrozo.connection;

/**
 * Callbacks from a TgStreamReader and its parsers. They run on the reader's worker threads (or on
 * the thread that called the reader), never on the main thread by themselves.
 */
public interface TgStreamHandler {
    /**
     * The reader's state changed; connectionStates is one of the TgStreamReader.STATE_* codes.
     */
    void onStatesChanged(int connectionStates);

    /**
     * A frame failed its checksum; payload holds length bytes of it and checksum is the byte that
     * came with it. The array is reused by the parser after the call returns.
     */
    void onChecksumFail(byte[] payload, int length, int checksum);

    /**
     * One value from a frame. Single-byte codes (2 poor signal, 3, 4 attention, 5 meditation)
     * and raw samples (128) carry their value in data and a null obj; band powers (131) come as an
     * EEGPower in obj; 64/128-byte frames come as code 128 with a TgStreamReader.ChampionData.
     */
    void onDataReceived(int datatype, int data, Object obj);

    /**
     * Recording the raw stream failed; flag is TgStreamReader.RECORD_FAIL_OPEN or
     * TgStreamReader.RECORD_FAIL_WRITE. Recording is off afterwards.
     */
    void onRecordFail(int flag);
}
