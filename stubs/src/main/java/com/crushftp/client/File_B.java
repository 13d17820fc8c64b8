package com.crushftp.client;

/*
 * Stand-in for the host's file class File_B: a java.io.File under the host's name.
 */

import java.io.File;

public class File_B extends File {

	public File_B(String path) {
		super(path);
	}
}
