package com.crushftp.client;

/*
 * Stand-in for the host's file class File_S: a java.io.File under the host's name.
 */

import java.io.File;

public class File_S extends File {

	public File_S(String path) {
		super(path);
	}
}
