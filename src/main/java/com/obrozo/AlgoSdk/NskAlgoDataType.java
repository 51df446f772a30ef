/*
 * value is the int code of each sample kind. It starts at 1, so it differs from ordinal() by one,
 * and value is what must be passed as the code.
 */
package com.obrozo.AlgoSdk;

/**
 * Kind of samples passed to NskAlgoSdk.NskAlgoDataStream: raw EEG blocks, the headset's
 * attention and meditation levels, and its poor-signal (signal quality) reading.
 */
public enum NskAlgoDataType {
    NSK_ALGO_DATA_TYPE_EEG(1),
    NSK_ALGO_DATA_TYPE_ATT(2),
    NSK_ALGO_DATA_TYPE_MED(3),
    NSK_ALGO_DATA_TYPE_PQ(4);

    public final int value;

    NskAlgoDataType(int value) {
        this.value = value;
    }
}
