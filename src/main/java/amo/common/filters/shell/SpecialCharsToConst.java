/*
 * Replaces each SpecialChars entry's character sequence in a string with that entry's constant
 * name.
 */
package amo.common.filters.shell;

import amo.common.filters.FastReplace;
import amo.common.filters.StringFilter;

public class SpecialCharsToConst implements StringFilter {

	@Override
	public String filter(String in) {
		return applyFilter(in);
	}

	public static String applyFilter(String in) {
		// Runs in enum declaration order, each pass rewriting the previous result, so later
		// entries see earlier replacements.
		for(SpecialChars sc: SpecialChars.values()) {
			in = FastReplace.replace(in, sc.charSequence, sc.constanteName);
		}
		return in;
	}
}
