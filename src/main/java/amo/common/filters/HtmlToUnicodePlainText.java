package amo.common.filters;

import org.apache.commons.text.StringEscapeUtils;

/**
 * HTML to plain Unicode text : tags dropped, entities decoded, white spaces
 * collapsed
 */
public class HtmlToUnicodePlainText implements StringFilter {

	@Override
	public String filter(String in) {
		String text = StringEscapeUtils.unescapeHtml4(in.replaceAll("<[^>]*>", " "));
		return text.replaceAll("\\s+", " ").trim();
	}
}
