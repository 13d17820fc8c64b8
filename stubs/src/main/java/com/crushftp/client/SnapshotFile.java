package com.crushftp.client;

/*
 * Stand-in for the host's file class SnapshotFile: a java.io.File under the host's name.
 */

import java.io.File;

public class SnapshotFile extends File {

	public SnapshotFile(String path) {
		super(path);
	}
}
