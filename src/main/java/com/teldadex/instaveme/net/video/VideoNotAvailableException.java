/*
 * Checked exception that carries an integer error code alongside its message and an optional
 * cause.
 */
package com.teldadex.instaveme.net.video;

public final class VideoNotAvailableException extends Exception {

	private int errorCode;
	
	public VideoNotAvailableException(int errorCode, String message) {
		// Delegates with a null cause, so getCause returns null.
		this(errorCode, message, null);
	}
	
	public VideoNotAvailableException(int errorCode, String message, Throwable innerException) {
		super(message, innerException);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
}
