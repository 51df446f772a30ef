/*
 * Fourteen flags from 0x0001 to 0x2000, one bit each. Example: attention, meditation and blink
 * together are 0x0001 | 0x0002 | 0x0004 = 0x0007. Testing that set against NSK_ALGO_TYPE_BP gives
 * 0x0007 & 0x0008 = 0, so BP is not in it.
 */
package com.obrozo.AlgoSdk;

/**
 * The algorithms the SDK can run. Each value is its own bit, so a set of algorithms is the sum
 * (or bitwise OR) of their values, and a set is tested with {@code (set & type.value) != 0}.
 * The native library reads the same numbers.
 */
public enum NskAlgoType {
    NSK_ALGO_TYPE_ATT(0x0001),
    NSK_ALGO_TYPE_MED(0x0002),
    NSK_ALGO_TYPE_BLINK(0x0004),
    NSK_ALGO_TYPE_BP(0x0008),
    NSK_ALGO_TYPE_ME(0x0010),
    NSK_ALGO_TYPE_ME2(0x0020),
    NSK_ALGO_TYPE_F(0x0040),
    NSK_ALGO_TYPE_F2(0x0080),
    NSK_ALGO_TYPE_CR(0x0100),
    NSK_ALGO_TYPE_AL(0x0200),
    NSK_ALGO_TYPE_CP(0x0400),
    NSK_ALGO_TYPE_AP(0x0800),
    NSK_ALGO_TYPE_ET(0x1000),
    NSK_ALGO_TYPE_YY(0x2000);

    public final int value;

    NskAlgoType(int value) {
        this.value = value;
    }
}
