/*
 * Exposes its public Message field again through getMessage, unchanged.
 */
package com.obdadex.nsystest.net.model;

/**
 * The error object a server answer may carry.
 */
public class Error {
    public String Message;

    public String getMessage() {
        return Message;
    }
}
