package com.crushftp.client;

/*
 * Stand-in for the host's file class File_U: a java.io.File under the host's name, whose parent is
 * a File_U too.
 */

import java.io.File;

public class File_U extends File {

	public File_U(String path) {
		super(path);
	}

	public File getParentFile() {
		String parent = getParent();
		return parent == null ? null : new File_U(parent);
	}
}
