/*
 * States arrive as plain ints, so a listener matches them against value. ordinal() is one lower
 * and would not match.
 */
package com.obrozo.AlgoSdk;

/**
 * States the SDK reports through NskAlgoSdk.NskAlgoSdkStateChangeListener; listeners compare the
 * reported int with these values.
 */
public enum NskAlgoState {
    NSK_ALGO_STATE_RUNNING(1),
    NSK_ALGO_STATE_COLLECTING_BASELINE_DATA(2),
    NSK_ALGO_STATE_STOP(3),
    NSK_ALGO_STATE_PAUSE(4);

    public final int value;

    NskAlgoState(int value) {
        this.value = value;
    }
}
