/*
 * Pairs each shell-special or whitespace character with a __NAME__ placeholder token;
 * ConstToSpecialChars walks values() to turn tokens back into characters.
 */
package amo.common.filters.shell;

public enum SpecialChars {

	LBRACE("{", "__LBRACE__"),
	RBRACE("}", "__RBRACE__"),
	DOLLAR("$", "__DOLLAR__"),
	GRAV("`", "__GRAV__"),
	LPAR("(", "__LPAR__"),
	RPAR(")", "__RPAR__"),
	VLNE("|", "__VLNE__"),
	AMP("&", "__AMP__"),
	CMMA(",", "__CMMA__"),
	BSLASH("\\", "__BSLASH__"),
	APOS("'", "__APOS__"),
	QUOT("\"", "__QUOT__"),
	LT("<", "__LT__"),
	GT(">", "__GT__"),
	LBRACK("[", "__LBRACK__"),
	RBRACK("]", "__RBRACK__"),
	SEMI(";", "__SEMI__"),
	AST("*", "__AST__"),
	SPACE(" ", "__SPACE__"),
	/**
	 * Non-breaking space U+00A0, distinct from SPACE.
	 */
	NBSP("\u00A0", "__NBSP__"),
	TAB("\t", "__TAB__"),
	/**
	 * Brackets and the vertical bar have several tokens each, all decoding to the same character.
	 */
	RSQB("]", "__RSQB__"),
	LSQB("[", "__LSQB__"),
	PIPE("|", "__PIPE__"),
	VERBAR("|", "__VERBAR__"),
	VERT("|", "__VERT__"),
	VERTLINE("|", "__VERTLINE__");



	public String charSequence, constanteName;

	SpecialChars(String charSequence, String constanteName) {
		this.charSequence = charSequence;
		this.constanteName = constanteName;
	}
}
