/*
 * Results upload that pairs a connection ID and the results JSON with the testing time in seconds.
 */
package com.obdadex.nsystest.net.model;

import org.json.JSONObject;

public class ResultsMessage {
    public String ConnectionID;
    public float TestingTime;
    public JSONObject TestResults;

    public ResultsMessage(String connectionId, JSONObject results, long millis){
        ConnectionID = connectionId;
        TestResults = results;
        // Converts milliseconds to seconds, so 2500 becomes 2.5.
        TestingTime = 0.001f * millis;
    }
}
