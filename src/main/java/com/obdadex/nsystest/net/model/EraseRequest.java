/*
 * Holds one ConnectionID, set at construction and public for reading or replacing.
 */
package com.obdadex.nsystest.net.model;

public class EraseRequest {
    public String ConnectionID;

    public EraseRequest(String connectionId) {
        ConnectionID = connectionId;
    }
}
