package amo.editor.blender;

import amo.editor.blender.email.Base64Image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Transformer implementation that handles the amo-var var nodes of type image.
 *  
 */
public class Base64ImageHtmlTransformer extends AbstractEmailTransformer {		

	@Override
	public boolean transform(File outputFile, File xsltFile, File xmlDataFile) throws FileNotFoundException, IOException {
		boolean result = true;
		try {
			// Runs init on every call, so the parser, the XPath expressions and the node
			// transformer are rebuilt for each transformation.
			init();
			// Intermediate data files sit beside the data file; "data.xml" gives "data.xmlimg.xml"
			// and "data.xmllink.xml".
			File outDataFileBase64Img = new File(xmlDataFile.getParent(), xmlDataFile.getName() + "img.xml");
			File outDataFileUrlImg = new File(xmlDataFile.getParent(), xmlDataFile.getName() + "link.xml");
			Logger.getLogger(getClass().getName()).log(Level.FINE, "transforming for base64 images");
			// Both passes always run; the result is true only if both succeed. IOException is not
			// caught and propagates.
			result &= transformBase64Image(xmlDataFile, outputFile, xsltFile, outDataFileBase64Img);
			Logger.getLogger(getClass().getName()).log(Level.FINER, "base64 transformation done");
			Logger.getLogger(getClass().getName()).log(Level.FINE, "transforming for linked images");
			// The linked-image output goes to the output name plus ".bak", for example "mail.html"
			// gives "mail.html.bak".
			result &= transformUrlLinkImage(xmlDataFile, new File(outputFile.getParent(), outputFile.getName() + ".bak"), xsltFile, outDataFileUrlImg);
			Logger.getLogger(getClass().getName()).log(Level.FINER, "linked image transformation done");
			if (this.deleteModifiedDataFiles) {
				// deleteOnExit only removes the files when the JVM exits, so they remain on disc
				// until then.
				outDataFileBase64Img.deleteOnExit();
				outDataFileUrlImg.deleteOnExit();
			}
		} catch (TransformerException ex) {
			Logger.getLogger(Base64ImageHtmlTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
			result = false;
		} catch (XPathExpressionException | SAXException ex) {
			Logger.getLogger(Base64ImageHtmlTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
			result = false;
		}
		return result;
	}// public boolean transform(File outputFile, File xsltFile, File xmlDataFile) {

	/**
	 * convert image vars in xml data to a base64 encoded image in the data.
	 * <b>NB : no size limitation is enforced</b>
	 *
	 * @param xmlDataFile input data file
	 * @param outputFile output file
	 * @param xsltFile input xslt file
	 * @param outDataFile intermediate xml data file
	 * @return transformation result
	 * @throws java.io.IOException
	 * @throws javax.xml.xpath.XPathExpressionException
	 * @throws javax.xml.transform.TransformerException
	 * @throws org.xml.sax.SAXException
	 */
	public boolean transformBase64Image(File xmlDataFile, File outputFile, File xsltFile, File outDataFile) throws IOException, XPathExpressionException, TransformerException, SAXException {
		Document xmlDoc = docBuilder.parse(xmlDataFile);
		// Must run before serialising: it also sets the base-path var to "data:" in the document
		// that gets written.
		String ressourcesBasePath = getRessourceBasePath(xmlDoc);
		NodeList foundNodes = (NodeList) imgVarXPathExpr.evaluate(xmlDoc, XPathConstants.NODESET);
		Logger.getLogger(this.getClass().getName()).log(Level.FINER, "Found " + foundNodes.getLength() + " image var");
		for (int nodeIx = 0; nodeIx < foundNodes.getLength(); nodeIx++) {
			Node varNode = foundNodes.item(nodeIx);
			try {
				encodeVarNode(varNode, ressourcesBasePath);
			} catch (IOException ie) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, " could not encode image var node, ignoring ");
			}
		}
		DOMSource source = new DOMSource(xmlDoc);
		StreamResult xmlout = new StreamResult(outDataFile);
		varImgNodeTransformer.transform(source, xmlout);
		return super.transform(outputFile, xsltFile, outDataFile);
	}// public boolean transformBase64Image(File xmlDataFile, File outputFile, File xsltFile, File outDataFile) throws IOException, XPathExpressionException, TransformerException, SAXException 

	/**
	 * extract inline images from no emailable html code and return them.
	 * IMG <code>src</code> attribute is modified so as
	 * to be usable by the emailer, the modified html is written to outFile
	 *
	 * @param sourceFile
	 * @param outFile
	 * @return a hash of image that should be added to the mail content.
	 * @throws IOException when the html can not be read or written
	 */
	public static HashMap<String, Base64Image> urlEncodedImgToMultipartInlineImg(File sourceFile, File outFile) throws IOException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// DOTALL lets the payload span line breaks, such as those from the MIME encoder. The lazy
		// first group stops at the first ";base64,".
		Pattern p = Pattern.compile("^data:(.+?);base64,(.+)$", Pattern.DOTALL);
		HashMap<String, Base64Image> extractedImgs = new HashMap<>();
		try {
			// external entities and DTDs are not resolved in the parsed html
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			XPathExpression imgNodeExpr = xPath.compile("//img[starts-with(@src,'data:')]");
			Document xmlDoc = docBuilder.parse(sourceFile);
			NodeList imgNodesList = (NodeList) imgNodeExpr.evaluate(xmlDoc, XPathConstants.NODESET);
			for (int ix = 0; ix < imgNodesList.getLength(); ix++) {
				Element imgNode = (Element) imgNodesList.item(ix);
				String urlEncodeImg = imgNode.getAttribute("src");
				Matcher m = p.matcher(urlEncodeImg);
				if (m.find()) {
					String base64ImgData = m.group(2);
					String mimeType = m.group(1).toLowerCase();
					// Any type other than jpeg, jpg, gif, png or svg is relabelled image/jpeg,
					// which also decides the file extension.
					if (!mimeType.matches("^image/(?:jpe?g|gif|png|svg(?:\\+xml)?)")) {
						mimeType = "image/jpeg";
					}
					// The name is the payload hashCode in hex, zero-padded to 10 digits; hash 255
					// with a png gives "00000000ff.png". A negative hash prints as two's
					// complement, so -1 gives "00ffffffff". Identical payloads share one map
					// entry, and payloads with equal hashes overwrite each other.
					String imgName = String.format("%010x", base64ImgData.hashCode())
							+ "." + mimeType.substring(mimeType.indexOf("/") + 1);
					Base64Image base64Image = new Base64Image();
					base64Image.setImagedata(base64ImgData).setMimeType(mimeType).setName(imgName);
					extractedImgs.put(imgName, base64Image);
					// The src now points, by content id, to the map entry returned for this image.
					imgNode.setAttribute("src", "cid:" + imgName);
				}
			}
			StreamResult xmlOut = new StreamResult(outFile);
			DOMSource xmlSource = new DOMSource(xmlDoc);
			javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(xmlSource, xmlOut);
		} catch (ParserConfigurationException | XPathExpressionException | SAXException | IOException | TransformerConfigurationException ex) {
			Logger.getLogger(Base64ImageHtmlTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
			// All failures reach the caller as IOException, with the original exception as cause.
			throw new IOException(ex.getMessage(), ex);
		} catch (TransformerException ex) {
			Logger.getLogger(Base64ImageHtmlTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
			throw new IOException(ex.getMessage(), ex);
		}
		return extractedImgs;
	}// public static HashMap<String, Base64Image> urlEncodedImgToMultipartInlineImg(File sourceFile, File outFile) {

	/**
	 * encode input node in data uri format
	 * 
	 * @param varNode
	 * @param ressourcesBasePath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void encodeVarNode(Node varNode, String ressourcesBasePath) throws FileNotFoundException, IOException {
		File ressourcePath = getImagePath(varNode, ressourcesBasePath);
		Logger.getLogger(getClass().getName()).log(Level.FINER, "image file size  " + ressourcePath.length());
		FileInputStream reader = new FileInputStream(ressourcePath);
		// The buffer is sized from the file length cast to int.
		byte[] buffer = new byte[(int) ressourcePath.length()];
		Logger.getLogger(getClass().getName()).log(Level.FINER, "File read result : " + reader.read(buffer));
		reader.close();		
		String mime;
		// A second stream is opened because guessContentTypeFromStream needs mark/reset support,
		// which BufferedInputStream provides. It returns null for unrecognised content.
		try (BufferedInputStream mimeStream = new BufferedInputStream(new FileInputStream(ressourcePath))) {
			mime = URLConnection.guessContentTypeFromStream(mimeStream);
		}
		if (mime == null) {
			Logger.getLogger(this.getClass().getName()).log(Level.FINER, "Could not determine mime type using jpeg");
			mime = "image/jpeg";
		} else {
			Logger.getLogger(this.getClass().getName()).log(Level.FINER, "ressource mime type : " + mime);
		}
		// The text becomes "<mime>;base64,<payload>" with no "data:" prefix. The MIME encoder
		// rounds the line length down to a multiple of 4, so 77 gives 76-character lines.
		varNode.setTextContent(mime + ";base64," + Base64.getMimeEncoder(77, "\n".getBytes()).encodeToString(buffer));
	}// protected void encodeVarNode(Node varNode , 
}// public class Base64ImageHtmlTransformer extends AbstractEmailTransformer
