// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): the error handed to
// onFailure. a() is the HTTP status of the reply, or 0 when the request failed with an I/O error.
package com.b.a.b;

public class b extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public b(int status, String message) {
		super(message);
		this.status = status;
	}

	public b(int status, Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
		this.status = status;
	}

	/** The HTTP status of the reply; 0 for an I/O error. */
	public int a() {
		return status;
	}
}
