package com.welnonix.syncapp.exceptions;

/**
 * The server answered a manifest submission with an unexpected HTTP status.
 */
public class ManifestSubmissionException extends Exception {
	private static final long serialVersionUID = 4402563096722811734L;

	public ManifestSubmissionException(int statusCode) {
		super("Manifest submission failed with HTTP status " + statusCode);
	}
}
