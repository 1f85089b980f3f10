/*
 * Writes a multipart/form-data body byte for byte. Subclasses supply only their data and its
 * length, and this class wraps each part in its header block and a trailing CRLF. writeParts and
 * lengthOfParts walk the same parts with the same boundary. length rebuilds exactly the header
 * bytes that writeTo sends, so the predicted size equals the written body as long as each
 * dataLength matches its writeData.
 */
package com.stealthcopter.tools.multipartupload;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * One part of a multipart/form-data body: a header block naming the form field (and file, if any),
 * then the data. The parts of a body are written one after another, each opened by the boundary
 * line, and the body is closed by the boundary line with two trailing dashes.
 */
public abstract class Part {
	protected static final Charset UTF_8 = Charset.forName("UTF-8");
	protected static final Charset ASCII = Charset.forName("US-ASCII");
	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] DASHES = { '-', '-' };

	private final String name;

	protected Part(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Part name may not be null");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The file name sent with the part, or null for a plain form field. */
	protected String getFileName() {
		return null;
	}

	/** The part's Content-Type, or null to send none (a plain form field). */
	protected String getContentType() {
		return null;
	}

	/** Number of data bytes, or -1 when it is not known in advance. */
	protected abstract long dataLength() throws IOException;

	protected abstract void writeData(OutputStream out) throws IOException;

	private byte[] header(byte[] boundary) {
		StringBuilder sb = new StringBuilder();
		// The boundary line starts with two dashes and the block ends with an empty line. The text
		// is encoded as UTF-8, so non-ASCII field and file names keep their characters.
		sb.append("--").append(new String(boundary, ASCII)).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(quote(name)).append('"');
		if (getFileName() != null) {
			sb.append("; filename=\"").append(quote(getFileName())).append('"');
		}
		sb.append("\r\n");
		if (getContentType() != null) {
			sb.append("Content-Type: ").append(getContentType()).append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString().getBytes(UTF_8);
	}

	/**
	 * Escapes backslashes and double quotes and drops CR and LF, keeping the value inside its
	 * quotes on one header line. Example: x"y is written as x\"y.
	 */
	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
	}

	public void writeTo(OutputStream out, byte[] boundary) throws IOException {
		out.write(header(boundary));
		writeData(out);
		out.write(CRLF);
	}

	/** Bytes writeTo writes, or -1 when the data length is not known. */
	public long length(byte[] boundary) throws IOException {
		long data = dataLength();
		// An unknown data length makes the whole part unknown. Example: a 60-byte header plus 5
		// data bytes plus the 2-byte CRLF gives 67.
		return data < 0 ? -1 : header(boundary).length + data + CRLF.length;
	}

	public static void writeParts(OutputStream out, Part[] parts, byte[] boundary) throws IOException {
		for (Part part : parts) {
			part.writeTo(out, boundary);
		}
		// An empty parts array still writes this closing line.
		out.write(DASHES);
		out.write(boundary);
		out.write(DASHES);
		out.write(CRLF);
	}

	public static long lengthOfParts(Part[] parts, byte[] boundary) throws IOException {
		long total = 0;
		for (Part part : parts) {
			long l = part.length(boundary);
			if (l < 0) {
				return -1;
			}
			total += l;
		}
		// The closing line is --boundary-- plus CRLF. With a 32-character boundary that is 2 + 32
		// + 2 + 2 = 38 bytes, the same bytes writeParts emits.
		return total + DASHES.length + boundary.length + DASHES.length + CRLF.length;
	}
}
