/*
 * Declares one operation that turns an input string into a filtered string.
 */
package amo.common.filters;

public interface StringFilter {

	String filter(String in);
}
