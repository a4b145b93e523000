// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): the request params.
// a(header, value) adds a header, a(g) sets a multipart body, b(name, value) adds a form field,
// a(name, file) adds a file (which makes the request multipart).
package com.b.a.c;

import com.b.a.c.b.b.g;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class d {

	private final List<Map.Entry<String, String>> headers = new ArrayList<Map.Entry<String, String>>();
	private final List<Map.Entry<String, String>> fields = new ArrayList<Map.Entry<String, String>>();
	private final List<Map.Entry<String, File>> files = new ArrayList<Map.Entry<String, File>>();
	private g body;

	public void a(String header, String value) {
		headers.add(new AbstractMap.SimpleImmutableEntry<String, String>(header, value));
	}

	public void a(g body) {
		this.body = body;
	}

	public void b(String name, String value) {
		fields.add(new AbstractMap.SimpleImmutableEntry<String, String>(name, value));
	}

	public void a(String name, File file) {
		files.add(new AbstractMap.SimpleImmutableEntry<String, File>(name, file));
	}

	public List<Map.Entry<String, String>> getHeaders() {
		return headers;
	}

	public List<Map.Entry<String, String>> getFields() {
		return fields;
	}

	public List<Map.Entry<String, File>> getFiles() {
		return files;
	}

	public g getBody() {
		return body;
	}

	/** Multipart when a body was set or files were added; form-urlencoded fields otherwise. */
	public boolean isMultipart() {
		return body != null || !files.isEmpty();
	}
}
