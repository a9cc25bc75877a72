/*
 * Holds Price and Message as plain strings, both kept in public fields.
 */
package com.obdadex.nsystest.net.model;

public class ResultsResponse {
    public String Price;
    public String Message;
}
