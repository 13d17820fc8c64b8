package com.crushftp.client;

/*
 * Stand-in for the host's S3CrushClient client type. The host has no such back end here: it works as the
 * local file client, and exists for the type checks and constructor the plug-in names.
 */

import java.util.Vector;

public class S3CrushClient extends GenericClient {

	public S3CrushClient(String url, String logHeader, Vector log) {
		super(url, logHeader, log);
	}

	/** The quick delete of a bucket path: the same as delete here. */
	public boolean delete2(String path) throws Exception {
		return delete(path);
	}
}
