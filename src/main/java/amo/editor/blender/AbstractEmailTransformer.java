package amo.editor.blender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Basis class for email transfromer.
 * <p>
 * Provides XPath and xml out transformer whose configuration is shared 
 * by sublclasses
 *  
 *
 */
public abstract class AbstractEmailTransformer extends HtmlTransformer {
	/**
	 * Image vars are split on the item attribute: without it they are inlined as images, with it
	 * they are matched by the attached-docs expression.
	 */
	static final String XPATH__IMAGE_VARS = "//amo-var[@data-type='image'][not(@item)]";
	static final String XPATH__ATTACHED_DOCS_VARS = "//amo-var[@data-type='image'][@item]";
	static final String XPATH__BASE_PATH = "//amo-var[@name='amo-base-path']";
	static final String XPATH__BASE_URL  = "//amo-var[@name='amo-base-url']";

	/**
	 * XML engine
	 */
	protected DocumentBuilderFactory docFactory;
	protected DocumentBuilder docBuilder;
	protected XPath xPath;

	protected XPathExpression imgVarXPathExpr;
	protected XPathExpression basePathXPathExpr;
	protected XPathExpression baseUrlXPathExpr;
	protected boolean deleteModifiedDataFiles = true;

	/**
	 * return the value of the flags  deleteModifiedDataFiles.
	 *
	 * @return Returns the deleteModifiedDataFiles
	 */
	public boolean isDeleteModifiedDataFiles() {
		return deleteModifiedDataFiles;
	}

	/**
	 * set the value of the flags  deleteModifiedDataFiles.
	 *
	 * @param deleteModifiedDataFiles the value to set deleteModifiedDataFiles to.
	 */
	public void setDeleteModifiedDataFiles(boolean deleteModifiedDataFiles) {
		this.deleteModifiedDataFiles = deleteModifiedDataFiles;
	}///	public void setDeleteModifiedDataFiles

	/**
	 * set the value of the flags  deleteModifiedDataFiles.
	 * any value != 0 will result in true to be set
	 *
	 * @param deleteModifiedDataFiles the value to set deleteModifiedDataFiles to.
	 */
	public void setDeleteModifiedDataFiles(int deleteModifiedDataFiles) {
		this.deleteModifiedDataFiles = deleteModifiedDataFiles != 0;
	}///	public void setDeleteModifiedDataFiles

	/**
	 * how to modify var node in xml data.
	 * To be used after some processing on xmldate (see transform)
	 */
	protected javax.xml.transform.Transformer varImgNodeTransformer;

	@Override
	public void init() throws TransformerConfigurationException {
		super.init();
		xPath = XPathFactory.newInstance().newXPath();
		varImgNodeTransformer = tFactory.newTransformer();
		docFactory = DocumentBuilderFactory.newInstance();		
		try {
			// external entities and DTDs are not resolved in parsed data files
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = docFactory.newDocumentBuilder();
			imgVarXPathExpr = xPath.compile(XPATH__IMAGE_VARS);
			basePathXPathExpr = xPath.compile(XPATH__BASE_PATH);
			baseUrlXPathExpr = xPath.compile(XPATH__BASE_URL);
		} catch (ParserConfigurationException | XPathExpressionException ex) {
			Logger.getLogger(Base64ImageHtmlTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
		}
	}//	public void init() throws TransformerConfigurationException {

	/**
	 * replace the ressource base path in xml data by the base url, so that
	 * image vars are rendered as links, then run the transformation.
	 *
	 * @param xmlDataFile input data file
	 * @param outputFile output file
	 * @param xsltFile input xslt file
	 * @param outDataFile intermediate xml data file
	 * @return transformation result
	 * @throws javax.xml.xpath.XPathExpressionException
	 * @throws javax.xml.transform.TransformerException
	 * @throws java.io.IOException
	 * @throws org.xml.sax.SAXException
	 */
	public boolean transformUrlLinkImage(File xmlDataFile, File outputFile, File xsltFile, File outDataFile) throws XPathExpressionException, TransformerException, IOException, SAXException {
		Document xmlDoc = docBuilder.parse(xmlDataFile);
		// A missing base-url var evaluates to the empty string under XPath string conversion, so
		// the base path is then set to empty text.
		String ressourceBaseUrl = baseUrlXPathExpr.evaluate(xmlDoc);
		if (ressourceBaseUrl == null) {
			Logger.getLogger(this.getClass().getName()).log(Level.FINER, "base url not specified");
			ressourceBaseUrl = "";
		} else {
			Logger.getLogger(this.getClass().getName()).log(Level.FINER, "base url : " + ressourceBaseUrl);
		}
		Node ressourcesBasePathNode = (Node) basePathXPathExpr.evaluate(xmlDoc, XPathConstants.NODE);
		// When the data has no base-path var, one is appended under the document root so the
		// stylesheet always finds it.
		if (ressourcesBasePathNode == null) {
			Logger.getLogger(this.getClass().getName()).log(Level.FINER, "base path not specified");
			ressourcesBasePathNode = xmlDoc.createElement("amo-var");
			xmlDoc.getDocumentElement().appendChild(ressourcesBasePathNode);
			((Element) ressourcesBasePathNode).setAttribute("name", "amo-base-path");
		} else {
			Logger.getLogger(this.getClass().getName()).log(Level.FINER, "replacing base path");
		}
		// The base path is overwritten with the base url, so image vars resolve to links instead
		// of files on disc.
		ressourcesBasePathNode.setTextContent(ressourceBaseUrl);
		DOMSource source = new DOMSource(xmlDoc);
		StreamResult xmlout = new StreamResult(outDataFile);
		// The modified document is written to outDataFile, which becomes the data input of the
		// stylesheet run below; the original data file is left untouched.
		varImgNodeTransformer.transform(source, xmlout);
		return super.transform(outputFile, xsltFile, outDataFile);
	}

	/**
	 * fetch ressource location on disc for currently loaded xml file
	 *
	 * @param xmlDoc
	 * @return basepath for ressource fetching on disc.
	 * @throws javax.xml.xpath.XPathExpressionException
	 */
	protected String getRessourceBasePath(Document xmlDoc) throws XPathExpressionException {
		return findRessourceBasePath(xmlDoc, basePathXPathExpr);
	}// protected String getRessourceBasePath()
	
	/**
	 * fetch ressource location on disc for currently loaded xml file
	 *
	 * @param xmlDoc
	 * @return basepath for ressource fetching on disc.
	 * @throws javax.xml.xpath.XPathExpressionException
	 */
	protected static String findRessourceBasePath(Document xmlDoc) throws XPathExpressionException {
		// Compiles a fresh expression on each call, so it works without an initialised instance.
		XPathExpression basePathXPathExpr = XPathFactory.newInstance().newXPath().compile(XPATH__BASE_PATH);
		return findRessourceBasePath(xmlDoc, basePathXPathExpr);
	}// protected static String findRessourceBasePath()
	
	/**
	 * fetch ressource location on disc for currently loaded xml file,
	 * the base path var is then set to "data:"
	 *
	 * @param xmlDoc
	 * @param basePathXPathExpr
	 * @return basepath for ressource fetching on disc.
	 * @throws XPathExpressionException
	 */
	protected static String findRessourceBasePath(Document xmlDoc, XPathExpression basePathXPathExpr) throws XPathExpressionException {
		// Side effect: the base-path var in xmlDoc is set to "data:", and created first if absent.
		// The returned value is the previous text of the var, or "./" when there was none.
		String ressourcesBasePath = null;
		Node ressourcesBasePathNode = (Node) basePathXPathExpr.evaluate(xmlDoc, XPathConstants.NODE);
		if (ressourcesBasePathNode == null) {
			Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINER, "base path not specified");
			ressourcesBasePath = "./";
			ressourcesBasePathNode = xmlDoc.createElement("amo-var");
			xmlDoc.getDocumentElement().appendChild(ressourcesBasePathNode);
			((Element) ressourcesBasePathNode).setAttribute("name", "amo-base-path");
		} else {
			ressourcesBasePath = ressourcesBasePathNode.getTextContent();
			Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINER, "base path : " + ressourcesBasePath);
		}
		ressourcesBasePathNode.setTextContent("data:");
		Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINER, "ressources path : "+ressourcesBasePath);
		return ressourcesBasePath;
	}// protected static String findRessourceBasePath()

	/**
	 * find the image file referenced by an image var node
	 *
	 * @param varNode
	 * @param ressourcesBasePath
	 * @return the image file
	 * @throws FileNotFoundException
	 */
	protected static File getImagePath(Node varNode, String ressourcesBasePath) throws FileNotFoundException {
		return getResourcePath(varNode, ressourcesBasePath);
	}// protected static File getImagePath(

	/**
	 * find the ressource file referenced by a var node
	 *
	 * @param varNode
	 * @param ressourcesBasePath
	 * @return the ressource file
	 * @throws FileNotFoundException
	 */
	protected static File getResourcePath(Node varNode, String ressourcesBasePath) throws FileNotFoundException {
		return getResourcePath(varNode, ressourcesBasePath, varNode.getAttributes());
	}// protected static File getResourcePath(

	/**
	 * find the ressource file referenced by a var node, using its text content
	 * first, then its name attribute
	 *
	 * @param varNode
	 * @param ressourcesBasePath
	 * @param attributes
	 * @return the ressource file
	 * @throws FileNotFoundException
	 */
	protected static File getResourcePath(Node varNode, String ressourcesBasePath, NamedNodeMap attributes) throws FileNotFoundException {
		// Lookup order: the node text plus suffix, then the name attribute plus suffix. With
		// name="logo" and item="png" the file looked up is "logo.png". Throws when neither yields
		// an existing regular file inside the base path.
		File ressourcePath = null;
		Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINER, "Look for external ressource file with node text content ");
		Node itemAttribute = attributes.getNamedItem("item");
		String suffix = "";
		if (itemAttribute != null) {
			suffix = "." + itemAttribute.getNodeValue();
			Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINE, "use suffix {0}", suffix);
		}
		// A null text content resolves to null rather than failing, because the helper treats a
		// null name as empty.
		ressourcePath = _getResourceFile(varNode.getTextContent(), ressourcesBasePath, suffix);
		if (ressourcePath == null) {
			Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINER, "Look for external ressource file with attibute name");
			Node nameAttribute = attributes.getNamedItem("name");
			if (nameAttribute == null) {
				Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINER, "external ressource file var name attribute not specified, var ingored");
			} else {
				Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINER, "processing node  " + nameAttribute.getNodeValue());
				ressourcePath = _getResourceFile(nameAttribute.getNodeValue(), ressourcesBasePath, suffix);
			}
		}
		if (ressourcePath == null) {
			Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.WARNING, "No information was found for external ressource file");
			throw new FileNotFoundException("No information was found for external ressource file");
		}
		return ressourcePath;
	}// protected static File getResourcePath(Node varNode, String ressourcesBasePath, NamedNodeMap attributes) throws FileNotFoundException

	/**
	 * resolve a ressource file name against the base path
	 *
	 * @param varRessourceFileName
	 * @param ressourcesBasePath
	 * @param suffix
	 * @return the existing ressource file, or null
	 * @throws FileNotFoundException
	 */
	protected static File _getResourceFile(String varRessourceFileName, String ressourcesBasePath, String suffix) throws FileNotFoundException {
		File ressourcePath = null;		
		if (suffix == null) {
			suffix = "";
		}
		// An empty name with an empty suffix yields null without touching the file system.
		String _varRessourceFileName = (varRessourceFileName == null ? "" : varRessourceFileName) + suffix;
		if (_varRessourceFileName.length() > 0) {
			String basePath = ressourcesBasePath;
			ressourcePath = new File(basePath, _varRessourceFileName);
			if ((!ressourcePath.exists()) && ressourcesBasePath.toLowerCase().startsWith("file://")) {
				basePath = ressourcesBasePath.substring(7);
				ressourcePath = new File(basePath, _varRessourceFileName);
			}
			// The containment check uses the base path finally chosen, so a name such as "../x" is
			// rejected in both forms.
			if (!isWithinBasePath(basePath, ressourcePath)) {
				Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.WARNING, "external ressource file outside of base path : {0}", _varRessourceFileName);
				ressourcePath = null;
			} else if (!ressourcePath.exists()) {
				Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINE, "external ressource file not found : {0}", _varRessourceFileName);
				ressourcePath = null;
			} else {
				// A name that resolves to the base directory itself passes the containment check,
				// so directories are rejected here.
				if (ressourcePath.isDirectory()) {
					Logger.getLogger(AbstractEmailTransformer.class.getName()).log(Level.FINE, "external ressource file was directory : {0}", _varRessourceFileName);
					ressourcePath = null;
				}
			}
		}
		return ressourcePath;
	}// protected static File _getResourceFile(String varRessourceFileName, String ressourcesBasePath, String suffix) throws FileNotFoundException 

	/**
	 * check that a file resolved against a base path stays inside that base path
	 *
	 * @param basePath
	 * @param file
	 * @return true if the file lies inside the base path
	 */
	private static boolean isWithinBasePath(String basePath, File file) {
		try {
			// Adding "." makes the base canonicalise to the directory itself. Canonical paths
			// resolve ".." and symbolic links before the comparison.
			File base = new File(basePath, ".").getCanonicalFile();
			// Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b".
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException ex) {
			// A path that cannot be canonicalised counts as outside the base path.
			return false;
		}
	}
	
}// public abstract class AbstractEmailTransformer extends HtmlTransformer
