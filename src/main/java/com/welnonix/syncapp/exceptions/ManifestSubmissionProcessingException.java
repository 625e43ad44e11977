/*
 * Checked exception that can carry a list of ManifestInformation errors; getErrors returns a new
 * empty list instead of null when no list was supplied.
 */
package com.welnonix.syncapp.exceptions;

import com.welnonix.syncapp.manifest.information.ManifestInformation;

import java.util.ArrayList;

public class ManifestSubmissionProcessingException extends Exception {

	ArrayList<ManifestInformation> Errors = null;
	
	public ManifestSubmissionProcessingException() {
		super();
	}
	
	public ManifestSubmissionProcessingException(ArrayList<ManifestInformation> errors) {
		super();
		this.Errors = errors;
	}
	
	public ArrayList<ManifestInformation> getErrors() {
		if (Errors != null) {
			return Errors;
		}
		
		return new ArrayList<ManifestInformation>();
	}
}
