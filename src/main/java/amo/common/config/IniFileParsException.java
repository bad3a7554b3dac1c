/*
 * Declares a checked IOException subtype with only the default no-argument constructor.
 */
package amo.common.config;

import java.io.IOException;

public class IniFileParsException extends IOException {}
