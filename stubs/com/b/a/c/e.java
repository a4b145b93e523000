// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): the reply handed to
// onSuccess. Field a holds the body as a String, or the written File for a download.
package com.b.a.c;

public class e<T> {

	public T a;

	public e(T result) {
		this.a = result;
	}
}
