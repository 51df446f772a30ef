/*
 * Holds one headset source, its connect and read worker threads, and a swappable parser around
 * shared volatile fields. Connect threads fill bluetoothSocket and the streams, read threads pull
 * bytes from inputStream, and closeConnection empties those fields. The thread bookkeeping
 * (connectThread, readThread, autoStart) changes only inside synchronized(this). Starting threads,
 * stopping them, closing streams and reporting to the handler all happen after the lock is
 * released, on local copies. Live input is wrapped in LinkInputStream, so the first I/O failure on
 * the running read thread becomes one STATE_DISCONNECTED.
 */
package com.obrozo.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads the headset's byte stream, hands it to a parser and reports to a TgStreamHandler.
 *
 * <p>The source is chosen by the constructor: the first bonded device of an adapter that accepts
 * a serial-port connection, one given device, or a recorded stream replayed at about live speed.
 * {@link #connect()} opens the link (reporting {@link #STATE_CONNECTING}, then
 * {@link #STATE_CONNECTED} or {@link #STATE_FAILED}), {@link #start()} reads it
 * ({@link #STATE_WORKING}; {@link #STATE_GET_DATA_TIME_OUT} after {@code readTimeoutMillis} of
 * silence, {@link #STATE_DISCONNECTED} when the link breaks, {@link #STATE_COMPLETE} at the end of
 * a recording), {@link #stop()} ends reading ({@link #STATE_STOPPED}) and {@link #close()} drops
 * the link. The reader made last is the shared one that {@link #destroyInstance()} releases.
 */
public class TgStreamReader {
    /** A connect thread is running. */
    public static final int STATE_CONNECTING = 1;
    /** The link is open (for a recording: it is ready to be read). */
    public static final int STATE_CONNECTED = 2;
    /** A read thread is running. */
    public static final int STATE_WORKING = 3;
    /** Reading was stopped by {@link #stop()}. */
    public static final int STATE_STOPPED = 4;
    /** The live link broke while reading; the connection is already closed. */
    public static final int STATE_DISCONNECTED = 5;
    /** A replayed recording has been read to its end. */
    public static final int STATE_COMPLETE = 6;
    /** No byte arrived for readTimeoutMillis while reading live; reading has ended. */
    public static final int STATE_GET_DATA_TIME_OUT = 9;
    /** No link could be opened. */
    public static final int STATE_FAILED = 100;
    /** An error was raised (see the log); the reader goes on where it can. */
    public static final int STATE_ERROR = 101;

    /** Frames 0xAA 0xAA, length, payload, checksum (the default). */
    public static final int PARSER_PACKET = 0;
    /** Frames 0xFF 0xFF, 64 payload bytes, checksum. */
    public static final int PARSER_CHAMPION_64 = 1;
    /** Frames 0xFF 0xFF, 128 payload bytes, checksum. */
    public static final int PARSER_CHAMPION_128 = 2;

    /** Flag of onRecordFail: the record file could not be opened. */
    public static final int RECORD_FAIL_OPEN = 1;
    /** Flag of onRecordFail: writing to the record file failed. */
    public static final int RECORD_FAIL_WRITE = 2;

    private static final String TAG = "TgStreamReader";

    /** Serial Port Profile, the service the headset offers over RFCOMM. */
    static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The shared reader: the one constructed last, until ReaderDestroyThread clears it. */
    static volatile TgStreamReader instance;

    /**
     * Fixed by the constructor: at most one of these is non-null, and both are null for a replay.
     * connect() uses DeviceConnectThread only when a device was given.
     */
    final BluetoothAdapter bluetoothAdapter;
    final BluetoothDevice bluetoothDevice;
    /**
     * Volatile because connect threads set these and other threads read them. closeConnection
     * swaps them to null under the lock, so only one caller closes each.
     */
    volatile BluetoothSocket bluetoothSocket;
    volatile InputStream inputStream;
    volatile OutputStream outputStream;
    /** Set while a start() waits for the connect thread to have the streams. */
    volatile boolean autoStart;

    /**
     * Volatile so that a switch made by setParserType is seen by other threads without locking.
     */
    volatile StreamParser parser;
    /**
     * Replay pace: a live headset sends 512 raw frames of 8 bytes a second, so 512 bytes every
     * 125 ms replays a recording at about that speed.
     */
    final int readBufferSize = 512;
    final long readIntervalMillis = 125L;
    final long readTimeoutMillis = 5000L;

    /**
     * Lowered by stopRecording before the file is closed, and by recordFailed. RecordStream also
     * drops writes after close, so a write racing a stop is discarded.
     */
    volatile boolean recordEnabled;
    volatile OutputStream recordStream;

    /**
     * Nulled by destroy. Every callback copies it to a local first, so it cannot turn null between
     * the check and the call.
     */
    private volatile TgStreamHandler handler;
    /**
     * True only when the constructor received a non-null recorded stream.
     */
    private final boolean replay;
    /**
     * Both threads are read and replaced only while holding this reader's lock.
     */
    private StoppableThread connectThread;
    private StoppableThread readThread;

    /** Reads from the first bonded device of adapter that accepts the connection. */
    public TgStreamReader(BluetoothAdapter adapter, TgStreamHandler handler) {
        this(adapter, null, null, handler);
    }

    /** Reads from device only. */
    public TgStreamReader(BluetoothDevice device, TgStreamHandler handler) {
        this(null, device, null, handler);
    }

    /** Replays a stream recorded from the headset (see {@link #startRecording(File)}). */
    public TgStreamReader(InputStream recorded, TgStreamHandler handler) {
        this(null, null, recorded, handler);
    }

    private TgStreamReader(BluetoothAdapter adapter, BluetoothDevice device, InputStream recorded,
                           TgStreamHandler handler) {
        this.bluetoothAdapter = adapter;
        this.bluetoothDevice = device;
        // A null recorded stream gives a reader that is not a replay yet has neither an adapter
        // nor a device.
        this.replay = recorded != null;
        this.inputStream = recorded;
        this.handler = handler;
        // Frames default to PARSER_PACKET until setParserType replaces the parser.
        this.parser = new PacketParser(this, handler);
        // Each new reader replaces the shared one without closing it, so destroyInstance only
        // reaches the reader made last.
        instance = this;
    }

    /** A 64- or 128-byte frame payload, copied out of the parser's buffer. */
    public final class ChampionData {
        public final byte[] data;

        ChampionData(byte[] payload, int length) {
            // Copied because the parser reuses its buffer after the callback. A length beyond
            // payload's size pads the copy with zeros.
            data = Arrays.copyOf(payload, length);
        }
    }

    /**
     * Opens the link in a background thread: to the given device, or else to the bonded devices
     * one by one. A recording needs no link and is reported connected at once.
     */
    public void connect() {
        // No thread is needed, so CONNECTED is reported at once on the caller's thread.
        if (replay) {
            changeState(STATE_CONNECTED);
            return;
        }
        StoppableThread thread;
        synchronized (this) {
            // Both checks happen under the lock, so two concurrent calls start only one connect
            // thread.
            if (connectThread != null && connectThread.isAlive()) {
                print(TAG, "connect: already connecting");
                return;
            }
            if (isBTConnected()) {
                print(TAG, "connect: already connected");
                return;
            }
            thread = bluetoothDevice != null
                    ? new DeviceConnectThread(this)
                    : new BluetoothConnectThread(this);
            connectThread = thread;
        }
        // Reported outside the lock, and before the thread starts, so the handler always hears
        // CONNECTING before that thread's CONNECTED or FAILED.
        changeState(STATE_CONNECTING);
        thread.start();
    }

    /**
     * Starts reading in a background thread. Before the link has its streams, reading starts as
     * soon as the connect thread has them (connecting first if nothing is connecting).
     */
    public void start() {
        StoppableThread thread = null;
        boolean connectFirst = false;
        synchronized (this) {
            // At most one read thread at a time. A second start() while reading only logs.
            if (readThread != null && readThread.isAlive()) {
                print(TAG, "start: already reading");
                return;
            }
            if (inputStream == null && !replay) {
                // Raised before looking again, so a connect thread that sets its streams now
                // either sees the flag or is seen here.
                enableAutoStream(true);
            }
            if (inputStream != null) {
                // The streams are already here, so nothing waits for the connect thread any more.
                enableAutoStream(false);
                if (replay) {
                    thread = new FileReadThread(this);
                } else {
                    // Wrapped only once. A start after stop() finds the stream already wrapped and
                    // does not nest wrappers.
                    if (!(inputStream instanceof LinkInputStream))
                        inputStream = new LinkInputStream(inputStream);
                    thread = new StreamReadThread(this);
                }
                readThread = thread;
            } else if (!replay) {
                // Example: with no link and no live connect thread, start() calls connect(). If a
                // connect thread is alive, nothing more happens here, because autoStart is already
                // raised.
                connectFirst = connectThread == null || !connectThread.isAlive();
            }
        }
        // Threads are started and connect() is called outside the lock.
        if (thread != null)
            thread.start();
        else if (connectFirst)
            connect();
        else if (replay)
            alert(TAG, "start: the recorded stream is closed", true);
    }

    /** Ends reading (and recording) and reports {@link #STATE_STOPPED}; the link stays open. */
    public void stop() {
        // STATE_STOPPED is reported even when nothing was reading.
        stopReading();
        changeState(STATE_STOPPED);
    }

    /** Ends connecting and reading, and closes the link or the recorded stream. */
    public void close() {
        StoppableThread connecting;
        synchronized (this) {
            // Taken and cleared under the lock, then asked to stop outside it.
            connecting = connectThread;
            connectThread = null;
        }
        if (connecting != null)
            connecting.requestStop();
        // Reading is stopped before the streams close. A read blocked on the stream then throws
        // inside a thread already asked to stop, so neither alert nor linkLost reports it.
        stopReading();
        closeConnection();
    }

    /** True while the Bluetooth socket is open. */
    public boolean isBTConnected() {
        // Copied to a local because closeConnection may null the field at any moment.
        BluetoothSocket socket = bluetoothSocket;
        return socket != null && socket.isConnected();
    }

    /** Chooses the frame format: PARSER_PACKET, PARSER_CHAMPION_64 or PARSER_CHAMPION_128. */
    public void setParserType(int parserType) {
        // Parsers get the handler current at this moment. After destroy() that is null.
        TgStreamHandler h = handler;
        switch (parserType) {
            case PARSER_PACKET:
                parser = new PacketParser(this, h);
                break;
            case PARSER_CHAMPION_64:
                parser = new ChampionParser(this, h);
                break;
            case PARSER_CHAMPION_128:
                parser = new ChampionParser(this, h, 128);
                break;
            default:
                // An unknown type throws and leaves the current parser in place.
                throw new IllegalArgumentException("unknown parser type " + parserType);
        }
    }

    /**
     * Writes every byte read live to file from now until reading stops. A file that cannot be
     * opened or written is reported through onRecordFail and ends the recording.
     */
    public void startRecording(File file) {
        // Closes any earlier recording first, so at most one record file is open.
        stopRecording();
        try {
            recordStream = new RecordStream(new FileOutputStream(file));
            recordEnabled = true;
        } catch (IOException e) {
            print(TAG, "record open failed: " + e);
            recordFailed(RECORD_FAIL_OPEN);
        }
    }

    /** Destroys the shared reader in a background thread. */
    public static void destroyInstance() {
        // Releasing runs on a new thread so closing streams and the socket never blocks the
        // caller.
        new ReaderDestroyThread().start();
    }

    void destroy() {
        // Cleared before closing, so no callback from workers that are still ending reaches the
        // old handler.
        handler = null;
        close();
    }

    void enableAutoStream(boolean enable) {
        autoStart = enable;
    }

    void changeState(int state) {
        print(TAG, "state: " + state);
        TgStreamHandler h = handler;
        if (h != null)
            h.onStatesChanged(state);
    }

    void print(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Logs an error; with report set the handler also hears {@link #STATE_ERROR}, unless the
     * error comes from a worker already asked to stop (its stream was closed under it).
     */
    void alert(String tag, String message, boolean report) {
        Log.e(tag, message);
        Thread current = Thread.currentThread();
        // A worker asked to stop sees its stream closed under it, so failures are expected there
        // and are not reported.
        if (current instanceof StoppableThread && ((StoppableThread) current).isStopRequested())
            return;
        if (report)
            changeState(STATE_ERROR);
    }

    /** Closes the streams and the socket and forgets them. */
    void closeConnection() {
        InputStream in;
        OutputStream out;
        BluetoothSocket socket;
        // The fields are swapped to null under the lock, and the closing happens outside it, so a
        // slow close never holds the reader's lock.
        synchronized (this) {
            in = inputStream;
            out = outputStream;
            socket = bluetoothSocket;
            inputStream = null;
            outputStream = null;
            bluetoothSocket = null;
        }
        closeQuietly(in);
        closeQuietly(out);
        closeQuietly(socket);
    }

    private void stopReading() {
        StoppableThread thread;
        synchronized (this) {
            thread = readThread;
            readThread = null;
            // Cleared so that a start() still waiting for a connect thread does not begin reading
            // after stop.
            autoStart = false;
        }
        if (thread != null)
            thread.requestStop();
        // Recording always ends together with reading.
        stopRecording();
    }

    private void stopRecording() {
        // Lowered before the stream is closed, so the flag never shows an open recording on a
        // closed file.
        recordEnabled = false;
        closeQuietly(recordStream);
    }

    private void recordFailed(int flag) {
        recordEnabled = false;
        TgStreamHandler h = handler;
        if (h != null)
            h.onRecordFail(flag);
    }

    /** An I/O failure on the live stream of the running read thread means the link broke. */
    private void linkLost(IOException cause) {
        StoppableThread thread;
        synchronized (this) {
            thread = readThread;
            // Only the running, unstopped read thread may report a lost link, and only once.
            // Example: close() first nulls readThread and then closes the stream. The blocked read
            // throws, linkLost finds readThread null and returns, so a deliberate close never
            // reports STATE_DISCONNECTED.
            if (thread == null || thread != Thread.currentThread() || thread.isStopRequested())
                return;
            // Cleared under the lock, so a second failure on the same thread returns early.
            readThread = null;
        }
        // Order: stop the thread, end recording, close the link, and only then tell the handler.
        thread.requestStop();
        print(TAG, "link lost: " + cause);
        stopRecording();
        closeConnection();
        changeState(STATE_DISCONNECTED);
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        // A failed close is only logged, so one failing stream never keeps the others open.
        try {
            closeable.close();
        } catch (IOException e) {
            print(TAG, "close: " + e);
        }
    }

    /** The live input stream, watched for the failures that mean the link broke. */
    private final class LinkInputStream extends FilterInputStream {
        LinkInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int available() throws IOException {
            // Each entry point that touches the live stream is wrapped, so whichever call fails
            // first reports the broken link.
            try {
                return super.available();
            } catch (IOException e) {
                linkLost(e);
                // Rethrown so the read loop still sees its read fail.
                throw e;
            }
        }

        @Override
        public int read() throws IOException {
            try {
                return super.read();
            } catch (IOException e) {
                linkLost(e);
                throw e;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                return super.read(buffer, offset, length);
            } catch (IOException e) {
                linkLost(e);
                throw e;
            }
        }
    }

    /**
     * The record file. A failed write ends the recording and is reported through onRecordFail
     * instead of reaching the read loop; writes after close are dropped.
     */
    private final class RecordStream extends OutputStream {
        private final OutputStream file;
        private boolean closed;

        RecordStream(OutputStream file) {
            this.file = file;
        }

        @Override
        public void write(int b) {
            // Single bytes go through the array write, so they share its lock and its failure
            // handling.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int length) {
            // After close or a failed write, later writes are silently dropped.
            if (closed)
                return;
            try {
                file.write(buffer, offset, length);
            } catch (IOException e) {
                // Marked closed before the handler is told, so further writes drop and close()
                // does not close the file a second time.
                closed = true;
                closeQuietly(file);
                print(TAG, "record write failed: " + e);
                recordFailed(RECORD_FAIL_WRITE);
            }
        }

        @Override
        public synchronized void close() throws IOException {
            // Calling close again does nothing, so stopRecording may run any number of times.
            if (closed)
                return;
            closed = true;
            file.close();
        }
    }
}
