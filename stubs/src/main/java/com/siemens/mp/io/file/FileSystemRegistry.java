/*
 * Stand-in for the Siemens phone file API (com.siemens.mp.io.file.FileSystemRegistry), compile-only: lets fs/ compile;
 * it is never on the emulator's class path (the app probes the phone with Class.forName).
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

/** The file system roots of the phone. */
public class FileSystemRegistry {
	public static Enumeration listRoots() {
		throw new UnsupportedOperationException("compile-only stand-in for the Siemens file API");
	}
}
