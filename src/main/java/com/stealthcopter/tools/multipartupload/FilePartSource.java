/*
 * Wraps a file for upload and refuses a null, missing, non-regular or unreadable file up front.
 * Later calls for its name, length and contents therefore start from a checked file.
 */
package com.stealthcopter.tools.multipartupload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PartSource reading a file on disk; each createInputStream opens the file anew.
 */
public class FilePartSource implements PartSource {
	private final File file;

	public FilePartSource(File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException("No such file: " + file);
		}
		if (!file.canRead()) {
			throw new FileNotFoundException("File cannot be read: " + file);
		}
		this.file = file;
	}

	public String getFileName() {
		return file.getName();
	}

	public InputStream createInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * Asked of the file system on every call, so a file that changes after construction reports
	 * its new length.
	 */
	public long getLength() {
		return file.length();
	}
}
