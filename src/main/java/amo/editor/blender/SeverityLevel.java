package amo.editor.blender;

/**
 * Severity of an exit code
 */
public enum SeverityLevel {
	NORMAL,
	ERROR,
	FATAL_ERROR
}
