/*
 * Stand-in for the Siemens phone file API (com.siemens.mp.io.file.FileConnection), compile-only: lets fs/ compile;
 * it is never on the emulator's class path (the app probes the class with Class.forName).
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

/** A file or directory of the phone (the members fs/ calls). */
public interface FileConnection extends StreamConnection {
	Enumeration list(String filter, boolean includeHidden) throws IOException;

	boolean isDirectory();

	boolean exists();

	void create() throws IOException;

	void mkdir() throws IOException;

	void delete() throws IOException;

	long fileSize() throws IOException;

	long usedSize();

	long availableSize();

	long totalSize();

	long directorySize(boolean includeSubDirs) throws IOException;

	long lastModified();

	boolean canRead();

	boolean canWrite();

	boolean isHidden();

	void setReadable(boolean readable) throws IOException;

	void setWritable(boolean writable) throws IOException;

	void setHidden(boolean hidden) throws IOException;

	void rename(String newName) throws IOException;
}
