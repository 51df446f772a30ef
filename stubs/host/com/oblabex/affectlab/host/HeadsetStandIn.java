/*
 * Stand-in for the EEG headset, a Bluetooth device. Under Robolectric's Bluetooth shadows it makes
 * the default adapter enabled with one bonded device and, on its own daemon thread in real time,
 * writes into that device's RFCOMM socket what a headset sends: 0xAA 0xAA framed packets of one
 * raw sample (row 0x80) 512 times a second, and once a second one packet of poor signal (0x02),
 * EEG band powers (0x83), attention (0x04) and meditation (0x05).
 *
 * Every value is computed from a simple signal model: the raw signal is slow drift plus sines in
 * the delta, theta, alpha, beta and gamma bands whose amplitudes wander over tens of seconds, plus
 * a little noise; the band powers come from a 512-point DFT of the last second of raw samples, and
 * attention and meditation from ratios of those band powers. The headset is worn: poor signal 0.
 *
 * The shadow hands out one shared socket until ShadowBluetoothDevice.reset(); once a reader has
 * connected that socket, the feeder writes to it and resets the shadow, so the next connect gets
 * a fresh socket, which the feeder switches to when it connects. Bytes are dropped, as on a radio
 * link, while nobody reads the socket or while the headset is silent.
 */
package com.oblabex.affectlab.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

public final class HeadsetStandIn {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int RATE = 512;
    /** PipedInputStream's buffer: a write that would not fit is dropped rather than blocked. */
    private static final int PIPE_SIZE = 1024;
    /** Inclusive 1-Hz DFT bins of the eight bands, in the order of the 0x83 row. */
    private static final int[][] BANDS = {{1, 3}, {4, 7}, {8, 9}, {10, 12}, {13, 17}, {18, 30}, {31, 40}, {41, 50}};
    private static HeadsetStandIn current;

    /** The bonded headset. */
    public final BluetoothDevice device;
    private final Thread feeder;
    private final double[] window = new double[RATE];
    private final Random noise = new Random(7);
    private volatile boolean running = true;
    private volatile boolean silent;
    private BluetoothSocket pending;
    private BluetoothSocket active;

    private HeadsetStandIn(BluetoothDevice device) throws IOException {
        this.device = device;
        ShadowBluetoothDevice.reset();
        pending = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        feeder = new Thread(this::feed, "headset-stand-in");
        feeder.setDaemon(true);
    }

    /** Enables the default adapter, bonds one headset to it and starts feeding (replacing any earlier one). */
    public static synchronized HeadsetStandIn attach() throws IOException {
        if (current != null)
            current.detach();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("20:68:9D:4C:1E:5A");
        shadowOf(device).setName("EEG Headset");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(Collections.singleton(device));
        current = new HeadsetStandIn(device);
        current.feeder.start();
        return current;
    }

    /** Stops feeding; connected readers then hear silence. */
    public void detach() {
        running = false;
        feeder.interrupt();
    }

    /** While silent the headset keeps time but sends nothing (for a reader's data time-out). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    private void feed() {
        long start = System.nanoTime();
        long sent = 0;
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        while (running) {
            try {
                followSockets();
                long due = (System.nanoTime() - start) * RATE / 1_000_000_000L;
                for (; sent < due; sent++) {
                    double value = rawSample(sent / (double) RATE);
                    window[(int) (sent % RATE)] = value;
                    short raw = (short) Math.round(value);
                    chunk.write(packet(0x80, 0x02, raw >> 8 & 0xff, raw & 0xff));
                    if ((sent + 1) % RATE == 0)
                        chunk.write(summaryPacket());
                }
                byte[] bytes = chunk.toByteArray();
                chunk.reset();
                send(bytes);
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                active = null;
            }
        }
    }

    /** Adopts the shared socket once a reader has connected it, and readies a fresh one. */
    private void followSockets() throws IOException {
        boolean closed = "CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(pending), "state")));
        if (closed || pending.isConnected()) {
            if (!closed)
                active = pending;
            ShadowBluetoothDevice.reset();
            pending = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        }
        if (active != null && !active.isConnected())
            active = null;
    }

    private void send(byte[] bytes) throws IOException {
        BluetoothSocket socket = active;
        if (socket == null || silent || bytes.length == 0)
            return;
        if (socket.getInputStream().available() + bytes.length <= PIPE_SIZE)
            shadowOf(socket).getInputStreamFeeder().write(bytes);
    }

    /** The model: drift plus band sines with slowly wandering amplitudes, plus noise. */
    private double rawSample(double t) {
        double alpha = 55 + 35 * Math.sin(2 * Math.PI * t / 40);
        double beta = 35 + 25 * Math.sin(2 * Math.PI * t / 26 + 1.0);
        double theta = 45 + 15 * Math.sin(2 * Math.PI * t / 33 + 2.0);
        return 120 * Math.sin(2 * Math.PI * t / 7)
                + 60 * Math.sin(2 * Math.PI * 2 * t)
                + theta * Math.sin(2 * Math.PI * 6 * t + 0.3)
                + alpha * Math.sin(2 * Math.PI * 10 * t + 0.7)
                + beta * Math.sin(2 * Math.PI * 21 * t + 1.1)
                + 8 * Math.sin(2 * Math.PI * 35 * t)
                + 6 * noise.nextGaussian();
    }

    /** Poor signal, band powers of the last second, attention and meditation in one packet. */
    private byte[] summaryPacket() {
        int[] payload = new int[32];
        payload[0] = 0x02;
        payload[1] = 0;
        payload[2] = 0x83;
        payload[3] = 24;
        double[] power = new double[BANDS.length];
        for (int band = 0; band < BANDS.length; band++) {
            for (int k = BANDS[band][0]; k <= BANDS[band][1]; k++) {
                double re = 0, im = 0;
                for (int n = 0; n < RATE; n++) {
                    re += window[n] * Math.cos(2 * Math.PI * k * n / RATE);
                    im -= window[n] * Math.sin(2 * Math.PI * k * n / RATE);
                }
                power[band] += (re * re + im * im) / RATE;
            }
            int value = (int) Math.min(0xFFFFFF, Math.round(power[band]));
            payload[4 + band * 3] = value >> 16 & 0xff;
            payload[5 + band * 3] = value >> 8 & 0xff;
            payload[6 + band * 3] = value & 0xff;
        }
        double theta = power[1], alpha = power[2] + power[3], beta = power[4] + power[5];
        payload[28] = 0x04;
        payload[29] = percent(beta / (beta + theta));
        payload[30] = 0x05;
        payload[31] = percent(alpha / (alpha + beta));
        return packet(payload);
    }

    private static int percent(double ratio) {
        return (int) Math.max(1, Math.min(100, Math.round(100 * ratio)));
    }

    private static byte[] packet(int... payload) {
        byte[] bytes = new byte[payload.length + 4];
        bytes[0] = (byte) 0xAA;
        bytes[1] = (byte) 0xAA;
        bytes[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            bytes[3 + i] = (byte) payload[i];
            sum += payload[i] & 0xff;
        }
        bytes[bytes.length - 1] = (byte) (~sum & 0xff);
        return bytes;
    }
}
