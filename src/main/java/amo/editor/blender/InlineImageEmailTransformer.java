/*
 * Builds HTML email bodies whose images are either embedded as MIME parts or referenced by URL,
 * and collects the files to attach. transform runs two passes over the same XML merge data. The
 * inline pass reduces image variables to bare file names under a cid: base path, and the linked
 * pass renders a .bak copy. Each pass writes its own rewritten data file beside the source and
 * passes it on to be rendered. The static getMultipart methods reread the merge data, load each
 * referenced file, Base64-encode it and key it by name.
 */
package amo.editor.blender;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingData;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * this transformer generates :
 * @see #transform(File, File, File)
 * @see #getMultipartInlineImages(MergingData, AbstractConfig)
 */
public class InlineImageEmailTransformer extends AbstractEmailTransformer {

    /**
     * Transform the data for inline images and for linked images
     *
     * @param outputFile
     * @param xsltFile
     * @param xmlDataFile
     * @return
     * @throws FileNotFoundException
     * @throws java.io.IOException
     */
    @Override
    public boolean transform(File outputFile, File xsltFile, File xmlDataFile) throws FileNotFoundException, IOException {

        // Starts true and is ANDed with each pass, so a failing inline pass still lets the linked
        // pass run while the overall result stays false.
        boolean result = true;
        try {
            init();
            // Derived data files sit next to the source, e.g. data.xml yields data.xmlimg.xml and
            // data.xmllink.xml, so the two passes write separate copies.
            File outDataFileInlineImg = new File(xmlDataFile.getParent(), xmlDataFile.getName() + "img.xml");
            File outDataFileUrlImg = new File(xmlDataFile.getParent(), xmlDataFile.getName() + "link.xml");

            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "transforming for inline images");

            // prepare for img injection
            result &= this.transformInlineImage(xmlDataFile, outputFile, xsltFile, outDataFileInlineImg);
            Logger.getLogger(this.getClass().getName()).log(Level.FINER, "inline transformation done");

            // prepare for images with src link (not embeded)
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "transforming for linked images");

            // The linked-image render goes to the output name plus .bak, e.g. mail.html becomes
            // mail.html.bak, leaving outputFile to the inline pass.
            result &= this.transformUrlLinkImage(xmlDataFile, new File(outputFile.getParent(), outputFile.getName() + ".bak"), xsltFile, outDataFileUrlImg);
            Logger.getLogger(this.getClass().getName()).log(Level.FINER, "linked image transformation done");

            // deleteOnExit only schedules removal at JVM shutdown, so the rewritten data files
            // stay on disk for the rest of the run.
            if (deleteModifiedDataFiles) {
                outDataFileInlineImg.deleteOnExit();
                outDataFileUrlImg.deleteOnExit();
            }
        } catch (TransformerException ex) {
            // Errors are logged under the Base64ImageHtmlTransformer logger name rather than this
            // class's, and they make the result false; IOException is not caught and reaches the
            // caller.
            Logger.getLogger(Base64ImageHtmlTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            result = false;
        } catch (XPathExpressionException | SAXException ex) {
            Logger.getLogger(Base64ImageHtmlTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            result = false;
        }
        return result;

    }

    /**
     * Transform inline images and leave the src as : cid:image-name where
     * image-name is the file name of the image. The base path of the images
     * is set to : cid:
     *
     * @param xmlDataFile
     * @param outputFile
     * @param xsltFile
     * @param outDataFile
     * @return
     * @throws javax.xml.xpath.XPathExpressionException
     * @throws javax.xml.transform.TransformerException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public boolean transformInlineImage(File xmlDataFile, File outputFile, File xsltFile, File outDataFile) throws SAXException, IOException, XPathExpressionException, TransformerException {
        // Edits below change only this parsed DOM, which is then written to outDataFile.
        Document xmlDoc = docBuilder.parse(xmlDataFile);
        Node ressourcesBasePathNode = (Node) this.basePathXPathExpr.evaluate(xmlDoc, XPathConstants.NODE);
        String ressourcesBasePath;
        // Without a base-path variable, images resolve relative to ./ and an amo-var named
        // amo-base-path is appended to the root element, so there is always a node to overwrite
        // with cid: below.
        if (null == ressourcesBasePathNode) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINER, "base path not specified");
            ressourcesBasePath = "./";
            ressourcesBasePathNode = xmlDoc.createElement("amo-var");
            xmlDoc.getDocumentElement().appendChild(ressourcesBasePathNode);
            ((Element) ressourcesBasePathNode).setAttribute("name", "amo-base-path");
        } else {
            ressourcesBasePath = ressourcesBasePathNode.getTextContent();
            Logger.getLogger(this.getClass().getName()).log(Level.FINER, "base path : " + ressourcesBasePath);
        }
        // I replace the base path as we will put it as the image key for inline images
        ressourcesBasePathNode.setTextContent("cid:");
        Logger.getLogger(this.getClass().getName()).log(Level.FINER, "ressources path : " + ressourcesBasePath);

        // Check for data to image
        NodeList foundNodes = (NodeList) imgVarXPathExpr.evaluate(xmlDoc, XPathConstants.NODESET);
        Logger.getLogger(this.getClass().getName()).log(Level.FINER, "Found " + foundNodes.getLength() + " image var");
        // Each image variable's text becomes just its file name. For example, a path resolving to
        // ./img/logo.png becomes logo.png, which with base path cid: forms cid:logo.png.
        for (int nodeIx = 0; nodeIx < foundNodes.getLength(); nodeIx++) {
            Node varNode = foundNodes.item(nodeIx);
            this.updateImageVarNode(varNode, ressourcesBasePath);
        }

        // The rewritten DOM is serialized with varImgNodeTransformer, and that file, not the
        // original data, is what the inherited transform renders with xsltFile.
        DOMSource source = new DOMSource(xmlDoc);
        StreamResult xmlout = new StreamResult(outDataFile);
        varImgNodeTransformer.transform(source, xmlout);

        return super.transform(outputFile, xsltFile, outDataFile);
    }

    /**
     * Resolves the variable against the original base path only to get the file name; the
     * directory part is dropped because inline parts are matched by name alone. Exceptions from
     * getImagePath propagate.
     */
    protected void updateImageVarNode(Node varNode, String ressourcesBasePath) throws FileNotFoundException, IOException {
        File ressourcePath = this.getImagePath(varNode, ressourcesBasePath);

        // keep only the file name
        varNode.setTextContent(ressourcePath.getName());
    }

    /**
     * Returns the image files for embedding, keyed by the names the cid: references use, with
     * image/jpeg as the fallback type.
     */
    public static HashMap<String, amo.editor.blender.encodedData.File> getMultipartInlineImages(MergingData data, AbstractConfig config) throws IOException {
        return InlineImageEmailTransformer.getMultipartInlineFiles(data, config);
    }

    /**
     * Uses the same loading as for images but selects attached-document variables, and falls back
     * to application/octet-stream when the type cannot be guessed.
     */
    public static HashMap<String, amo.editor.blender.encodedData.File> getMultipartFiles(MergingData data, AbstractConfig config) throws IOException {
        return InlineImageEmailTransformer.getMultipartInlineFiles(data, config, XPATH__ATTACHED_DOCS_VARS, "application/octet-stream");
    }

    protected static HashMap<String, amo.editor.blender.encodedData.File> getMultipartInlineFiles(MergingData data, AbstractConfig config) throws IOException {
        return InlineImageEmailTransformer.getMultipartInlineFiles(data, config, XPATH__IMAGE_VARS, "image/jpeg");
    }

    /**
     * to process inline images correctly, you must execute a transformation to
     * rewrite the src path with cid before sending them. You should use : first
     * #transform(). second #getMultipartInlineImages()
     *
     * @param data
     * @param config
     * @param xpath
     * @param defaultMimeType
     * @return
     * @throws IOException when a referenced file is missing or unreadable
     */
    protected static HashMap<String, amo.editor.blender.encodedData.File> getMultipartInlineFiles(MergingData data, AbstractConfig config, String xpath, String defaultMimeType) throws IOException {
        // Filled once per matching node; because the name is the only key, a later file with the
        // same name replaces an earlier one.
        HashMap<String, amo.editor.blender.encodedData.File> extractedFiles = new HashMap<>();

        // A fresh XPath and parser are built on every call, so these static methods use no
        // instance state set up by transform.
        XPath xPath = XPathFactory.newInstance().newXPath();

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            // do not resolve external entities or DTDs from the data file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            docBuilder = docFactory.newDocumentBuilder();
            XPathExpression imgNodeExpr = xPath.compile(xpath);
            // Parses the XML file carried by MergingData; the base path is looked up once and
            // applied to every matched node.
            Document xmlDoc = docBuilder.parse(data.getXmlFile());
            String ressourcesBasePath = InlineImageEmailTransformer.findRessourceBasePath(xmlDoc);
            NodeList imgNodesList = (NodeList) imgNodeExpr.evaluate(xmlDoc, XPathConstants.NODESET);
            for (int ix = 0; ix < imgNodesList.getLength(); ix++) {
                Element imgNode = (Element) imgNodesList.item(ix);
                // get file path and so on
                NamedNodeMap attributes = imgNode.getAttributes();
                // Optional file-name attribute; when present it replaces the on-disk file name as
                // the part name and map key.
                Node fileNameAttribute = attributes.getNamedItem("file-name");

                File ressourcePath = InlineImageEmailTransformer.getResourcePath(imgNode, ressourcesBasePath, attributes);

                // Reading file
                FileInputStream reader = new FileInputStream(ressourcePath);
                // The buffer is sized to the whole file and filled by a single read; the returned
                // byte count is only logged.
                byte[] buffer = new byte[(int) ressourcePath.length()];
                Logger.getLogger(InlineImageEmailTransformer.class.getName()).log(Level.FINER, "File read result : " + reader.read(buffer));
                reader.close();

                String mimeType;
                // guessContentTypeFromStream needs mark and reset support, which
                // BufferedInputStream provides. It inspects the leading bytes of a second stream
                // on the same file, which try-with-resources closes.
                try (BufferedInputStream mimeStream = new BufferedInputStream(new FileInputStream(ressourcePath))) {
                    mimeType = URLConnection.guessContentTypeFromStream(mimeStream);
                }
                // A null guess, e.g. for content whose leading bytes match no known signature,
                // falls back to the caller's default type.
                if (null == mimeType) {
                    Logger.getLogger(InlineImageEmailTransformer.class.getName()).log(Level.FINER, "Could not determine mime type using jpeg");
                    mimeType = defaultMimeType;
                } else {
                    Logger.getLogger(InlineImageEmailTransformer.class.getName()).log(Level.FINER, "ressource mime type : " + mimeType);
                }

                // Data is the Base64 text of the whole file, and the name chosen here also becomes
                // the map key.
                amo.editor.blender.encodedData.base64.File base64File = new amo.editor.blender.encodedData.base64.File();
                base64File
                        .setData(Base64.getEncoder().encodeToString(buffer))
                        .setMimeType(mimeType)
                        .setName((null == fileNameAttribute ? ressourcePath.getName() : fileNameAttribute.getNodeValue())
                        );
                // I consider every file as at the same level.
                extractedFiles.put(base64File.getName(), base64File);
            }
        } catch (ParserConfigurationException | XPathExpressionException | SAXException ex) {
            // Parse and XPath errors are only logged, so callers get the files collected so far,
            // possibly none; file read errors throw IOException instead.
            Logger.getLogger(InlineImageEmailTransformer.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
        }

        return extractedFiles;
    }

}
