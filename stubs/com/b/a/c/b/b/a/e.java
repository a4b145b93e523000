// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): a text part of a
// multipart form (com.b.a.c.b.b.g). The text is encoded with the client's charset when sent.
package com.b.a.c.b.b.a;

import java.io.UnsupportedEncodingException;

public class e {

	private final String text;

	public e(String text) throws UnsupportedEncodingException {
		this.text = text == null ? "" : text;
	}

	public String getText() {
		return text;
	}
}
