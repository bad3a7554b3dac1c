/*
 * Lists exit codes, each pairing a number with a readable description and a SeverityLevel.
 */
package amo.editor.blender;

/**
 * Exit codes with their description and severity
 *
 *
 */
public enum ExitCodes {
	NORMAL_ENDED(0,"program completed normally", SeverityLevel.NORMAL),
	ERROR_CONFIG_FILE_MISSING(1,"last error : configuration files missing", SeverityLevel.FATAL_ERROR),
	ERROR_TRANSFORMATION_FAILED(500,"last error : Error occurred durring transformation", SeverityLevel.ERROR);

	/**
	 * Differs from the ordinal (for example, ERROR_TRANSFORMATION_FAILED is 500, ordinal 2), so
	 * match codes by this field, not ordinal().
	 */
	public final int value;
	public final String description;
	public final SeverityLevel severity;

	ExitCodes(int value, String description, SeverityLevel severity) {
		this.value = value;
		this.description = description;
		this.severity = severity;
	}
}// public enum ExitCodes
