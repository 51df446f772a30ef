package com.obrozo.AlgoSdk;

/**
 * Settings handed to NskAlgoSdk.NskAlgoSetConfig for one algorithm type: how many seconds pass
 * between two outputs of that algorithm. The native library reads the field by name.
 */
public class NskAlgoConfig {
    /** Seconds between two outputs; the app records one sample per second, hence 1. */
    public int outputInterval = 1;
}
