/*
 * Holds a form field's text encoded once as UTF-8, so dataLength counts bytes rather than
 * characters: "é" has length 2.
 */
package com.stealthcopter.tools.multipartupload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A plain form field: name and text value, sent as UTF-8.
 */
public class StringPart extends Part {
	private final byte[] content;

	public StringPart(String name, String value) {
		super(name);
		if (value == null) {
			throw new IllegalArgumentException("Value may not be null");
		}
		this.content = value.getBytes(UTF_8);
	}

	@Override
	protected long dataLength() {
		return content.length;
	}

	@Override
	protected void writeData(OutputStream out) throws IOException {
		out.write(content);
	}
}
