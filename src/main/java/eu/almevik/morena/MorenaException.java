/*
 * Checked exception that carries a numeric code and a source location; the second constructor adds
 * the location to the message, so code 5, "x", "a.c", 12 gives the message "x (a.c [12])" and the
 * location "a.c [12]".
 */
package eu.almevik.morena;

/**
 * Parent exception object used to store error code and related details.
 *
 */
public class MorenaException extends Exception {

	private static final long serialVersionUID = -764562898010857852L;

	private int errorCode    = 0;
	private String location  = null;
	
	public MorenaException(int code, String message) {
		super(message);
		this.errorCode = code;
		this.location = "[N/A]"; 
	}
	
	public MorenaException(int code, String message, String sourceFile, int lineNumber) {
		super(message+" (" + sourceFile+" ["+lineNumber+"])");
		this.errorCode = code;
		this.location = sourceFile+" ["+lineNumber+"]"; 
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getLocation() {
		return location;
	}
}
