/*
 * Each constant keeps its raw code in value. Compare reported ints with that field, not with
 * ordinal(), which is one lower.
 */
package com.obrozo.AlgoSdk;

/**
 * Kind of a CP, AL or CR output. The values equal the raw codes the SDK's dispatchers map from:
 * 2 is VALID, 3 is BOTH, and everything else is reported as VALUE.
 */
public enum NskAlgoBCQType {
    NSK_ALGO_BCQ_TYPE_VALUE(1),
    NSK_ALGO_BCQ_TYPE_VALID(2),
    NSK_ALGO_BCQ_TYPE_BOTH(3);

    public final int value;

    NskAlgoBCQType(int value) {
        this.value = value;
    }
}
