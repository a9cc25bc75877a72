/*
 * Pairs a list of property names with a Message text, both public fields.
 */
package com.obdadex.nsystest.net.model;

import java.util.List;

/**
 * Device properties the server wants posted with the PIN before it accepts the login.
 */
public class Requirements {
    public List<String> Properties;
    public String Message;
}
