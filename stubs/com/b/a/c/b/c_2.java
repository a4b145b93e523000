// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): holds the request
// methods the client sends.
package com.b.a.c.b;

public class c_2 {

	public enum a_2 {
		GET, POST, PUT
	}
}
