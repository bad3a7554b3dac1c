/*
 * Builds the Transformer for one XSL model. If a configuration is set and names a class under
 * model.transformer, that class is loaded. Otherwise the XSL file is parsed and the candidate
 * classes are tried in array order, and a candidate fits only when every XPath in its static
 * MODEL_CHECKING_XPATHS finds a node. The chosen class is made through its no-argument constructor
 * and gets the configuration if it is MergingConfigurable. Every failure, including no fit,
 * reaches the caller as InstantiationException.
 */
package amo.editor.blender;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingConfigurable;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Chooses the transformer of a model : the class named by the configuration
 * key model.transformer, else the first candidate whose MODEL_CHECKING_XPATHS
 * all find a node in the XSL
 */
public class TransformerFactory {

    public static final String CONF_KEY = "model.transformer";

    /**
     * The first candidate that matches wins, so earlier entries take precedence when several fit.
     */
    protected static final Class[] CANDIDATES = {
        PdfFopTransformer.class, HtmlTransformer.class, PlainTextTransformer.class, XmlTextTransformer.class
    };

    protected AbstractConfig config;

    public static TransformerFactory newInstance(AbstractConfig config) {
        TransformerFactory factory = new TransformerFactory();
        factory.config = config;
        return factory;
    }

    public Transformer factory(File xsltFile) throws InstantiationException {
        Transformer transformer = null;
        try {
            String className = null == config ? null : config.getValue(CONF_KEY);
            // A configured name skips XSL parsing entirely, and trimming lets padded values still
            // load.
            Class transformerClass = null == className ? findCandidate(xsltFile) : Class.forName(className.trim());
            if (null != transformerClass) {
                // A class that is not a Transformer fails the cast and is reported through the
                // catch below.
                transformer = (Transformer) transformerClass.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | ClassCastException | ParserConfigurationException | SAXException | IOException | XPathExpressionException ex) {
            throw new InstantiationException("No transformer for the model " + xsltFile + " : " + ex);
        }
        if (null == transformer) {
            throw new InstantiationException("No transformer fits the model " + xsltFile);
        }
        if (transformer instanceof MergingConfigurable) {
            ((MergingConfigurable) transformer).setConfig(config);
        }
        return transformer;
    }

    protected Class findCandidate(File xsltFile) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, ReflectiveOperationException {
        Document xsl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xsltFile);
        XPath xPath = XPathFactory.newInstance().newXPath();
        for (Class candidate : CANDIDATES) {
            boolean fits = true;
            // getDeclaredField sees only fields declared on the candidate itself, and an empty
            // array leaves fits true, so that candidate matches.
            for (String xpath : (String[]) candidate.getDeclaredField("MODEL_CHECKING_XPATHS").get(null)) {
                // One expression that finds no node rules the candidate out.
                fits &= null != xPath.evaluate(xpath, xsl, XPathConstants.NODE);
            }
            if (fits) {
                return candidate;
            }
        }
        return null;
    }
}
