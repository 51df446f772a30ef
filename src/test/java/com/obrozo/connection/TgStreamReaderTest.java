/*
 * Tests PacketParser and TgStreamReader. It covers parsing of the byte frames a headset sends,
 * including rejected and truncated frames, and the champion frame formats replayed from a stream.
 * It also covers live reading from HeadsetStandIn over Robolectric Bluetooth, with recording, data
 * time-out and shutdown. Frames are built by frame and championFrame. Each reader reports to a
 * Recorder that turns every callback into text, so expected output is compared as lists of
 * strings. Readers run on their own threads, so tests poll with await in real time, and the
 * headset is detached after each test.
 */
package com.obrozo.connection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.oblabex.affectlab.host.HeadsetStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TgStreamReaderTest {
    private HeadsetStandIn headset;

    @After
    public void detachHeadset() {
        if (headset != null)
            headset.detach();
    }

    /** Every callback, in order, as text. */
    static final class Recorder implements TgStreamHandler {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Integer> states = new CopyOnWriteArrayList<>();

        @Override public void onStatesChanged(int state) { states.add(state); }
        @Override public void onChecksumFail(byte[] payload, int length, int checksum) { events.add("checksum " + length + " " + checksum); }
        @Override public void onRecordFail(int flag) { events.add("record " + flag); }
        @Override public void onDataReceived(int type, int data, Object obj) {
            if (obj instanceof EEGPower) {
                EEGPower p = (EEGPower) obj;
                events.add("131 " + p.delta + " " + p.theta + " " + p.lowAlpha + " " + p.highAlpha + " "
                        + p.lowBeta + " " + p.highBeta + " " + p.lowGamma + " " + p.middleGamma);
            } else if (obj instanceof TgStreamReader.ChampionData) {
                events.add("champion " + Arrays.toString(((TgStreamReader.ChampionData) obj).data));
            } else {
                events.add(type + "=" + data);
            }
        }

        /**
         * Counts events by prefix. For example, count("131 ") gives the number of EEG power rows
         * received.
         */
        long count(String prefix) {
            return events.stream().filter(e -> e.startsWith(prefix)).count();
        }
    }

    /**
     * Builds a frame from two 0xAA sync bytes, the payload length, the payload, and the inverted
     * low byte of the payload's sum. For example, frame(0x04, 0x50) gives AA AA 02 04 50 AB, since
     * 0x04 + 0x50 = 0x54 and ~0x54 ends in 0xAB.
     */
    private static byte[] frame(int... payload) {
        byte[] bytes = new byte[payload.length + 4];
        bytes[0] = bytes[1] = (byte) 0xAA;
        bytes[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            bytes[3 + i] = (byte) payload[i];
            // Sums the low byte that is actually stored, so the checksum matches the frame even
            // for an int above 255.
            sum += payload[i] & 0xff;
        }
        bytes[bytes.length - 1] = (byte) ~sum;
        return bytes;
    }

    /**
     * Builds a champion frame from two 0xFF sync bytes, the payload with no length byte, and a
     * checksum that makes the sum of every byte, sync bytes included, a multiple of 256. For
     * example, 128 bytes of 0x81 sum to 16512; adding 510 gives 17022, which is 126 past a
     * multiple of 256, so the checksum is 130.
     */
    private static byte[] championFrame(byte[] payload) {
        int sum = 255 + 255;
        for (byte b : payload)
            sum += b & 0xff;
        byte[] bytes = new byte[payload.length + 3];
        bytes[0] = bytes[1] = (byte) 0xFF;
        System.arraycopy(payload, 0, bytes, 2, payload.length);
        bytes[bytes.length - 1] = (byte) (sum % 256 == 0 ? 0 : 256 - sum % 256);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Polls every 20 ms against the wall clock without idling any looper, since the reader's
     * callbacks come from its own threads.
     */
    private static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The reader over an empty stream exists only to satisfy the PacketParser constructor; parsed
     * rows go to the handler.
     */
    private static PacketParser packetParser(Recorder handler) {
        return new PacketParser(new TgStreamReader(new ByteArrayInputStream(new byte[0]), handler), handler);
    }

    @Test
    public void packetRowsAreDeliveredByCodeAndSkippedByLength() {
        Recorder h = new Recorder();
        int[] payload = {
                0x55, 0x02, 0x1A,                   // extended-code byte in front of poor signal
                0x03, 0x07, 0x04, 0x3C, 0x05, 0x28,
                0x16, 0x09,                         // unknown one-byte code
                0x80, 0x02, 0xFF, 0xFE, 0x80, 0x02, 0x01, 0x00,
                0x80, 0x03, 0x04, 0x05, 0x06,       // raw row of another length
                0x83, 24, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
                0x83, 0x02, 0x04, 0x07,             // short EEG power row
                0x84, 0x05, 1, 2, 3, 4, 5, 0x84, 0x02, 0x04, 0x63,
                0x85, 0x03, 1, 2, 3, 0x85, 0x02, 0x02, 0x2A,
                0xEE, 0x02, 0x04, 0x01,             // unknown multi-byte code
                0x55, 0x55, 0x05, 0x11};
        byte[] bytes = frame(payload);
        PacketParser parser = packetParser(h);

        // Splitting the frame after byte 10 checks that the parser keeps a partial frame between
        // calls. The first part returns 0 and delivers nothing; the rest completes the frame and
        // returns 1.
        assertEquals(0, parser.parse(Arrays.copyOf(bytes, 10), 10));
        assertEquals(1, parser.parse(Arrays.copyOfRange(bytes, 10, bytes.length), bytes.length - 10));
        // Two-byte raw rows come out big-endian and signed: FF FE gives -2 and 01 00 gives 256.
        // Each EEG power value takes three bytes, so 1, 2, 3 gives 0x010203 = 66051. Rows of
        // unknown codes, or of known codes with another length, leave no event. 0x55 bytes in
        // front of a code are passed over.
        assertEquals(asList("2=26", "3=7", "4=60", "5=40", "128=-2", "128=256",
                "131 66051 263430 460809 658188 855567 1052946 1250325 1447704", "5=17"), h.events);
    }

    @Test
    public void badFramesAreRejectedAndTruncatedRowsEndTheFrame() {
        Recorder h = new Recorder();
        PacketParser parser = packetParser(h);
        byte[] bad = frame(0x04, 0x50);
        // Flipping the last byte of AA AA 02 04 50 AB makes parse return -2. The handler then gets
        // the payload length 2 and the received checksum 0xAA, and no row is delivered.
        bad[5] ^= 1;
        assertEquals(-2, parser.parse(bad, bad.length));
        assertEquals(asList("checksum 2 " + (bad[5] & 0xff)), h.events);
        h.events.clear();

        // Each of the first three frames delivers its rows up to the first row that cannot be
        // complete, then drops the rest. The empty frame delivers nothing, and the last frame
        // shows that parsing carries on after them.
        byte[] stream = concat(
                frame(0x04, 0x10, 0x80),                // code past 127 without its length byte
                frame(0x05, 0x20, 0x83, 0x18, 1, 2),    // row longer than the payload
                frame(0x04),                            // one-byte code without its byte
                frame(),                                // empty frame
                frame(0x02, 0x00));
        assertEquals(1, parser.parse(stream, stream.length));
        assertEquals(asList("4=16", "5=32", "2=0"), h.events);
        // A length past the end of the array gives -3.
        assertEquals(-3, parser.parse(new byte[2], 3));
    }

    @Test
    public void championFramesReplayThroughTheReader() throws Exception {
        byte[] payload64 = new byte[64];
        // Bytes i*7 wrap around, so they differ across the payload and any shift or reordering of
        // the data would show in the comparison.
        for (int i = 0; i < 64; i++)
            payload64[i] = (byte) (i * 7);
        byte[] bad = championFrame(payload64);
        bad[bad.length - 1] ^= 1;
        Recorder h = new Recorder();
        TgStreamReader reader = new TgStreamReader(new ByteArrayInputStream(concat(championFrame(payload64), bad)), h);
        reader.setParserType(TgStreamReader.PARSER_CHAMPION_64);
        reader.start();
        await(() -> h.states.contains(TgStreamReader.STATE_COMPLETE), 3000);
        // A champion checksum failure reports the payload length 64 and the received byte. The
        // clean file replay in the recording test expects states [3, 6]; this stream's bad frame
        // also adds 101 before the end.
        assertEquals(asList("champion " + Arrays.toString(payload64), "checksum 64 " + (bad[bad.length - 1] & 0xff)), h.events);
        assertEquals(asList(3, 101, 6), h.states);

        byte[] payload128 = new byte[128];
        // 0x81 is negative as a Java byte, so the data is compared as signed values.
        Arrays.fill(payload128, (byte) 0x81);
        Recorder h128 = new Recorder();
        TgStreamReader reader128 = new TgStreamReader(new ByteArrayInputStream(championFrame(payload128)), h128);
        reader128.setParserType(TgStreamReader.PARSER_CHAMPION_128);
        reader128.start();
        await(() -> h128.states.contains(TgStreamReader.STATE_COMPLETE), 3000);
        assertEquals(asList("champion " + Arrays.toString(payload128)), h128.events);
        // Type 3 is rejected at once with IllegalArgumentException, even on a reader that has
        // already completed.
        assertThrows(IllegalArgumentException.class, () -> reader.setParserType(3));
    }

    @Test
    public void bondedDevicesConnectToTheHeadsetAndReadItLive() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // An enabled adapter with an empty bonded set leaves nothing to connect to. The failure
        // comes as states [1, 101, 100], where 100 is the awaited STATE_FAILED.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        Recorder none = new Recorder();
        new TgStreamReader(adapter, none).connect();
        await(() -> none.states.contains(TgStreamReader.STATE_FAILED), 3000);
        assertEquals(asList(1, 101, 100), none.states);

        // With the headset attached, the same adapter now yields a device the reader connects to.
        headset = HeadsetStandIn.attach();
        Recorder h = new Recorder();
        TgStreamReader reader = new TgStreamReader(adapter, h);
        reader.connect();
        await(() -> h.states.contains(TgStreamReader.STATE_CONNECTED), 3000);
        reader.start();
        // Two power rows are awaited before close. By then the test expects at least 512 raw rows,
        // at least two rows each of codes 2, 4 and 5, and no checksum failures.
        await(() -> h.count("131 ") >= 2, 5000);
        reader.close();
        assertFalse(reader.isBTConnected());
        // close adds no state, so the list stays [1, 2, 3].
        assertEquals(asList(1, 2, 3), h.states);
        assertTrue(h.count("128=") >= 512);
        assertTrue(h.count("2=0") >= 2 && h.count("4=") >= 2 && h.count("5=") >= 2);
        assertEquals(0, h.count("checksum"));
    }

    @Test
    public void oneDeviceIsReadUntilItFallsSilent() throws Exception {
        BluetoothDevice gone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // A socket for this address is made and closed before the reader tries to connect. The
        // test expects the reader's connect to fail with only [1, 100], without the 101 seen in
        // the bonded-devices case.
        gone.createRfcommSocketToServiceRecord(TgStreamReader.serviceUuid).close();
        Recorder failed = new Recorder();
        new TgStreamReader(gone, failed).connect();
        await(() -> failed.states.contains(TgStreamReader.STATE_FAILED), 3000);
        assertEquals(asList(1, 100), failed.states);

        headset = HeadsetStandIn.attach();
        Recorder h = new Recorder();
        // Built on the headset's device rather than on the adapter.
        TgStreamReader reader = new TgStreamReader(headset.device, h);
        reader.start();                 // nothing connected yet: connects, then reads
        await(() -> h.count("4=") >= 1, 3000);
        headset.setSilent(true);
        // 8 s leaves room for the reader's data time-out after the headset falls silent. The
        // time-out appears as state 9 in the list below, with no failure state.
        await(() -> h.states.contains(TgStreamReader.STATE_GET_DATA_TIME_OUT), 8000);
        reader.close();
        assertEquals(asList(1, 2, 3, 9), h.states);
    }

    @Test
    public void recordingCapturesTheLiveStreamForReplay() throws Exception {
        headset = HeadsetStandIn.attach();
        File file = File.createTempFile("headset", ".raw");
        file.deleteOnExit();
        Recorder live = new Recorder();
        TgStreamReader reader = new TgStreamReader(BluetoothAdapter.getDefaultAdapter(), live);
        // Recording is set before start, so the file begins with the first byte read.
        reader.startRecording(file);
        reader.start();
        await(() -> live.count("131 ") >= 1, 4000);
        // Recording is then switched to a file in a missing directory and then to /dev/full, which
        // on Linux opens but fails every write. The test awaits a record failure with flag 2, and
        // any flag 1 failure must come before it.
        reader.startRecording(new File(file.getPath() + ".missing", "x.raw"));
        reader.startRecording(new File("/dev/full"));
        await(() -> live.events.contains("record 2"), 3000);
        reader.close();
        List<String> heard = new ArrayList<>(live.events);
        assertTrue(heard.indexOf("record 1") < heard.indexOf("record 2"));

        Recorder replay = new Recorder();
        new TgStreamReader(new FileInputStream(file), replay).start();
        await(() -> replay.states.contains(TgStreamReader.STATE_COMPLETE), 5000);
        assertEquals(asList(3, 6), replay.states);
        assertTrue(replay.count("131 ") >= 1);
        // The replay must equal the live events up to its own length. So the file holds the stream
        // from its first byte until recording switched away, and no record events fall inside that
        // part.
        assertEquals(heard.subList(0, replay.events.size()), replay.events);

        // A FileInputStream closed before reading throws on its first read, which the test expects
        // the reader to report as STATE_ERROR.
        FileInputStream closed = new FileInputStream(file);
        closed.close();
        Recorder failing = new Recorder();
        new TgStreamReader(closed, failing).start();
        await(() -> failing.states.contains(TgStreamReader.STATE_ERROR), 3000);
        // The extra 200 ms shows that no further state, such as completion, follows the error.
        Thread.sleep(200);
        assertEquals(asList(3, 101), failing.states);   // the replay ends
    }

    @Test
    public void destroyInstanceClosesTheSharedReader() throws Exception {
        headset = HeadsetStandIn.attach();
        Recorder h = new Recorder();
        TgStreamReader reader = new TgStreamReader(BluetoothAdapter.getDefaultAdapter(), h);
        reader.start();
        await(() -> h.count("128=") > 0, 3000);
        // destroyInstance is static, yet the test expects it to close this reader made with the
        // constructor and to stop its callbacks.
        TgStreamReader.destroyInstance();
        await(() -> !reader.isBTConnected(), 3000);
        int heard = h.events.size();
        // No event may arrive in the 300 ms after the disconnect.
        Thread.sleep(300);
        assertEquals(heard, h.events.size());
        // Shutdown adds no state.
        assertEquals(asList(1, 2, 3), h.states);
    }
}
