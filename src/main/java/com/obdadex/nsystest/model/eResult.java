/*
 * Pairs each outcome with a fixed integer; Unknown (-1) and Missing (-2) are negative.
 */
package com.obdadex.nsystest.model;

/**
 * A test's outcome; val is the code sent to the server.
 */
public enum eResult {
    Passed(1), Failed(0), Unknown(-1), Missing(-2);

    public final int val;

    eResult(int val) {
        this.val = val;
    }
}
