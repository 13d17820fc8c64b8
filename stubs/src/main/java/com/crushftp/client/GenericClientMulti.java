package com.crushftp.client;

/*
 * Stand-in for the host's GenericClientMulti client type. The host has no such back end here: it works as the
 * local file client, and exists for the type checks and constructor the plug-in names.
 */

import java.util.Vector;

public class GenericClientMulti extends GenericClient {

	public GenericClientMulti(String url, String logHeader, Vector log) {
		super(url, logHeader, log);
	}
}
