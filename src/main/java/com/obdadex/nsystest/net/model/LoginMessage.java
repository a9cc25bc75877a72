/*
 * Login payload sent from the device: a fixed device type and build identifiers, plus the pin,
 * device properties JSON and app type given to the constructor.
 */
package com.obdadex.nsystest.net.model;

import org.json.JSONObject;

public class LoginMessage {

    public final String deviceType = "Android";
    public final JSONObject deviceProperties;
    public final String gitHash = "f05bf3fe";
    public final String buildDate = "2023-05-11 15:41";
    public final String pin;
    public final String appType;
    public LoginMessage(String pin, JSONObject props, String appType){
        deviceProperties = props;
        this.pin = pin;
        this.appType = appType;
    }
}
