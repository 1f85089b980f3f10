/*
 * Sends a file as one multipart part. The file is checked once, when FilePartSource is built. Its
 * name and length are then read through that source, and writeData copies a freshly opened stream
 * into the body in 8 KB chunks.
 */
package com.stealthcopter.tools.multipartupload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file form field: the file's name and its bytes, sent as application/octet-stream.
 */
public class FilePart extends Part {
	private final PartSource source;

	/** @throws FileNotFoundException if the file does not exist or cannot be read */
	public FilePart(String name, File file) throws FileNotFoundException {
		super(name);
		this.source = new FilePartSource(file);
	}

	@Override
	protected String getFileName() {
		return source.getFileName();
	}

	@Override
	protected String getContentType() {
		return "application/octet-stream";
	}

	@Override
	protected long dataLength() {
		return source.getLength();
	}

	@Override
	protected void writeData(OutputStream out) throws IOException {
		// Each call opens a new stream, so the entity can write its body more than once. The
		// stream is closed even if the copy fails.
		InputStream in = source.createInputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
