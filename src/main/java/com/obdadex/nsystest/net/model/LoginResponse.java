/*
 * Login reply whose public fields are filled from outside and read directly; HelpWindow is a
 * nullable Boolean.
 */
package com.obdadex.nsystest.net.model;

import com.obdadex.nsystest.model.Configuration;

import java.util.List;

public class LoginResponse {
    public Error Error;
    public String ConnectionID;
    public String Mode;
    public Requirements Requirements;
    public Boolean HelpWindow;

    public List<Configuration.Page> TestsSettings;
}
