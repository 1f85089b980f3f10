/*
 * Presents a list of parts as an HTTP entity with a multipart/form-data body. The boundary is
 * fixed once in the constructor, and the same bytes are used for the length and for the written
 * body. getContentLength and writeTo each walk the parts again through Part. getContent writes the
 * whole body into memory and hands back a stream over it.
 */
package com.stealthcopter.tools.multipartupload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.params.HttpParams;

/**
 * An HttpEntity holding a multipart/form-data body made of the given parts. The boundary is the
 * String parameter MULTIPART_BOUNDARY of the request's params when the caller set one, otherwise a
 * random one; either way it is named in the entity's content type.
 */
public class MultipartEntity extends AbstractHttpEntity {
	public static final String MULTIPART_BOUNDARY = "http.method.multipart.boundary";
	private static final char[] BOUNDARY_CHARS =
			"-_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Part[] parts;
	private final byte[] boundary;

	public MultipartEntity(Part[] parts, HttpParams params) {
		if (parts == null) {
			throw new IllegalArgumentException("Parts may not be null");
		}
		this.parts = parts;
		// Only a String value is used. Null params, a missing value or any other type falls back
		// to a random boundary.
		Object given = params == null ? null : params.getParameter(MULTIPART_BOUNDARY);
		String b = given instanceof String ? (String) given : randomBoundary();
		// Kept as ASCII bytes because Part writes it verbatim; the same string is placed in the
		// Content-Type header.
		this.boundary = b.getBytes(Part.ASCII);
		setContentType("multipart/form-data; boundary=" + b);
	}

	private static String randomBoundary() {
		SecureRandom random = new SecureRandom();
		// 32 characters, each drawn from the 64-character table above.
		char[] chars = new char[32];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)];
		}
		return new String(chars);
	}

	/**
	 * True because each write rebuilds the body from the parts; FilePart reopens its file every
	 * time.
	 */
	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		try {
			return Part.lengthOfParts(parts, boundary);
		} catch (IOException e) {
			// -1 reports an unknown length. It is also what lengthOfParts returns when any part
			// cannot give its size.
			return -1;
		}
	}

	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		Part.writeParts(out, parts, boundary);
	}

	public boolean isStreaming() {
		return false;
	}
}
