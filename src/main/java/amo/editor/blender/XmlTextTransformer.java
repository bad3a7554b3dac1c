/*
 * Merges an XML data file with an XSLT stylesheet into an output file through the JAXP
 * TransformerFactory, which is made on the first transform and then reused. Stylesheet or
 * transformation errors are logged and give false. Otherwise the result is whatever
 * checkTransformSucceeded reports, and a subclass in the same package may override that check.
 */
package amo.editor.blender;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Plain XSLT merge of a data file with a model
 */
public class XmlTextTransformer implements Transformer {

	public static final String[] MODEL_CHECKING_XPATHS = new String[]{
		"/stylesheet",
		"/stylesheet/output[@method='xml']"
	};

	protected javax.xml.transform.TransformerFactory tFactory;

	public void init() throws TransformerConfigurationException {
		tFactory = javax.xml.transform.TransformerFactory.newInstance();
	}

	@Override
	public boolean transform(File outputFile, File xsltFile, File xmlDataFile) throws FileNotFoundException, IOException {
		// The output file is opened, and so created or emptied, before the factory or the
		// stylesheet is read. The stream is closed before the check below runs.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
			// init() runs only while no factory is set, so a factory already set by init or a
			// subclass is kept.
			if (null == tFactory) {
				init();
			}
			// A new Transformer is compiled from the stylesheet on each call; nothing of an
			// earlier stylesheet is cached.
			javax.xml.transform.Transformer transformer = tFactory.newTransformer(new StreamSource(xsltFile));
			transformer.transform(new StreamSource(xmlDataFile), new StreamResult(out));
		} catch (TransformerException ex) {
			// Only the message is logged; the caller sees false and not the exception.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Erreur : {0}", ex.getMessage());
			return false;
		}
		// Reached only without a TransformerException; FileNotFoundException and IOException go to
		// the caller.
		return checkTransformSucceeded(outputFile, xsltFile, xmlDataFile);
	}

	/**
	 * @return true when the output file exists
	 */
	boolean checkTransformSucceeded(File outputFile, File xsltFile, File xmlDataFile) {
		// Existence alone counts, so a file left by the opened stream passes.
		return outputFile.exists();
	}
}
