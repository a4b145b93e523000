// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): a multipart form body.
// a(name, part) adds a text part; the client sends the parts in the order they were added.
package com.b.a.c.b.b;

import com.b.a.c.b.b.a.e;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class g {

	private final List<Map.Entry<String, e>> parts = new ArrayList<Map.Entry<String, e>>();

	public void a(String name, e part) {
		parts.add(new AbstractMap.SimpleImmutableEntry<String, e>(name, part));
	}

	public List<Map.Entry<String, e>> getParts() {
		return parts;
	}
}
