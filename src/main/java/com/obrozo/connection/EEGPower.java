/*
 * Decodes one band-power row into eight public int fields, but only when the constructor's bounds
 * check passes. The outcome is stored in valid, and isValidate reports it. An invalid row still
 * yields an object whose bands are all 0, so callers must test isValidate before using the values.
 */
package com.obrozo.connection;

/**
 * The eight band powers of one EEG power row (code 0x83): each is an unsigned 24-bit big-endian
 * number, in the order delta, theta, low alpha, high alpha, low beta, high beta, low gamma,
 * middle gamma, 24 bytes in all.
 */
public class EEGPower {
    /** Bytes in a row: eight bands of three bytes. */
    static final int ROW_LENGTH = 24;

    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;

    private final boolean valid;

    /**
     * Reads the row of length bytes starting at start in payload. A row that is not exactly 24
     * bytes, or that does not fit in payload, leaves every band at 0 and is not valid.
     */
    public EEGPower(byte[] payload, int start, int length) {
        // Checked before any byte is read, so a short or misplaced row returns early instead of
        // throwing ArrayIndexOutOfBoundsException. Example: with a 30-byte payload, start 6 passes
        // (6 + 24 = 30) and start 7 fails.
        valid = payload != null && length == ROW_LENGTH && start >= 0
                && start + ROW_LENGTH <= payload.length;
        if (!valid)
            return;
        delta = band(payload, start, 0);
        theta = band(payload, start, 1);
        lowAlpha = band(payload, start, 2);
        highAlpha = band(payload, start, 3);
        lowBeta = band(payload, start, 4);
        highBeta = band(payload, start, 5);
        lowGamma = band(payload, start, 6);
        middleGamma = band(payload, start, 7);
    }

    private static int band(byte[] payload, int start, int index) {
        int at = start + index * 3;
        // Masking with 0xff stops sign extension of Java's signed bytes. Example: bytes 0x01 0x80
        // 0xFF give 65536 + 32768 + 255 = 98559. The largest band, 16777215, still fits as a
        // positive int.
        return (payload[at] & 0xff) << 16 | (payload[at + 1] & 0xff) << 8 | payload[at + 2] & 0xff;
    }

    /** True when the row had the expected 24 bytes and the bands were read from it. */
    public boolean isValidate() {
        return valid;
    }
}
