/*
 * Stand-in for the Motorola phone file API (com.motorola.io.FileSystemRegistry), compile-only: lets fs/ compile;
 * it is never on the emulator's class path (the app probes the phone with Class.forName).
 */
package com.motorola.io;

import java.util.Enumeration;

/** The file system roots of the phone. */
public class FileSystemRegistry {
	public static Enumeration listRoots() {
		throw new UnsupportedOperationException("compile-only stand-in for the Motorola file API");
	}
}
