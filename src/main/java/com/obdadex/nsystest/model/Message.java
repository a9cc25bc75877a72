/*
 * Holds one incoming message as public fields filled by the Gson instance from ApiClient. parse
 * converts raw JSON into a Message and keeps the original text. isValid authenticates the message
 * by comparing its Hash field with MiscUtils.md5 of the bracketed DateTime joined to a
 * caller-supplied code.
 */
package com.obdadex.nsystest.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import app.api.ApiClient;
import logging.AppLog;
import app.sysinfo.MiscUtils;

import org.json.JSONObject;

public class Message {

	public String Action;
	public String ConnectionID;
	public int ConnectionNumber;
	public String Mode;
	public JSONObject Data;
	public JSONObject WiFiSettings;
	public boolean HelpWindow;
	public List<Configuration.Page> TestsSettings;
	public String URL;

    public Long ActivationTimeout;
    public Long InAppTimeout;

	private String DateTime;
	private String Hash;

	public transient String SourceJSON;


	/**
	 * Returns null on any failure; Gson yields null for empty input, and the SourceJSON assignment
	 * then throws inside the try, so that case also ends in null.
	 */
	public static Message parse(String src) {
		try {
			Message res = ApiClient.getGson().fromJson(src, Message.class);
			res.SourceJSON = src;
			return res;
		} catch (Exception e) {
			AppLog.e("Message", "Failed to parse message", e);
			return null;
		}
	}

	/**
	 * A missing Hash or a null digest rejects the message. Both sides are lowercased first, so hex
	 * case does not matter.
	 */
	public boolean isValid(String code) {
		if (Hash == null)
			return false;
		String expectedHash = MiscUtils.md5("[" + DateTime + "]:" + code);
		if (expectedHash == null)
			return false;
		byte[] expected = expectedHash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		byte[] actual = Hash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		// MessageDigest.isEqual compares the whole arrays, without stopping at the first differing
		// byte.
		return MessageDigest.isEqual(expected, actual);
	}

	@Override
	public String toString() {
		return ApiClient.getGson().toJson(this, Message.class);
	}

}
