/*
 * Wraps one Error; its Message is reached through Error.getMessage.
 */
package com.obdadex.nsystest.net.model;

public class EraseResponse {
    public Error Error;
}
