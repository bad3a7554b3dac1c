package amo.editor.blender;

/**
 * HTML text transformer, << inherited >> from {@code XmlTextTransformer }
 *
 * 
 */
public class HtmlTransformer extends XmlTextTransformer {

	public static final String[] MODEL_CHECKING_XPATHS = new String[]{
		"/stylesheet"
		,
		"/stylesheet/output[@method='html']"
	};
}// public class HtmlTransformer extends XmlTextTransformer
