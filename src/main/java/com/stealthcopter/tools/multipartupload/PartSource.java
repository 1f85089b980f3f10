/*
 * Supplies a part's file name, length and content as an input stream, whose creation may throw
 * IOException.
 */
package com.stealthcopter.tools.multipartupload;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {
	public abstract String getFileName();
 
	public abstract InputStream createInputStream() throws IOException;
 
	public abstract long getLength();
}
