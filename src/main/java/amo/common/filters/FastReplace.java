package amo.common.filters;

public class FastReplace {

	/**
	 * Replace every occurrence of search, taken literally (no regex)
	 *
	 * @param in text to filter
	 * @param search sequence to find
	 * @param replacement sequence put in place of each occurrence
	 * @return the filtered text
	 */
	public static String replace(String in, String search, String replacement) {
		return in.replace(search, replacement);
	}
}
