/*
 * Stand-in for the Siemens phone file API (com.siemens.mp.io.File), compile-only: lets
 * fs/SiemensX65 compile; it is never on the emulator's class path.
 */
package com.siemens.mp.io;

/** The older Siemens file API (directory listing). */
public class File {
	public static String[] list(String path, boolean includeHidden) {
		throw new UnsupportedOperationException("compile-only stand-in for the Siemens file API");
	}
}
