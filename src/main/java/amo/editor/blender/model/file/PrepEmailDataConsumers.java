/*
 * A link in a chain of data consumers. After a successful merge, it finds the HTML title in the
 * generated output file. It writes that title into the XML data file as an amo-var element named
 * amo-message-subject, then hands the result to the next consumer. The step is skipped when the
 * data already yields that variable. Any exception is logged and turns the status into failure
 * before it is passed on. The next consumer is called whatever happened, so the rest of the chain
 * sees every outcome.
 */
package amo.editor.blender.model.file;

import amo.common.config.AbstractConfig;
import amo.common.filters.HtmlToUnicodePlainText;
import amo.common.filters.StringFilter;
import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.MergingConfigurable;

import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrepEmailDataConsumers implements ChainedDataConsumers, MergingConfigurable {

    protected amo.editor.blender.model.DataConsumers followingDataConsumer;

    /**
     * The default next link is an empty consumer, so this can be the end of a chain.
     */
    public PrepEmailDataConsumers() {
        followingDataConsumer = new amo.editor.blender.model.EmptyDataConsumers();
    }
    public PrepEmailDataConsumers(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
    }
    
    public void setNextConsumer(amo.editor.blender.model.DataConsumers followingDataConsumer){
        setFollowingDataConsumer(followingDataConsumer);
    }

    @Override
    public amo.editor.blender.model.DataConsumers getFollowingDataConsumer() {
        return followingDataConsumer;
    }

    @Override
    public void setFollowingDataConsumer(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
    }

   
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    /**
     * Non-greedy matching with DOTALL and case-insensitive flags captures the first
     * <title>…</title>, even across lines, as the named group "title".
     */
    Pattern titlePattern = Pattern.compile("\\<title\\>(?<title>.+?)\\</title\\>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    

    /**
     * Add an xml tag into the file containing the mail title from the HTML
     * email.
     *
     * @param data
     * @param outputFile
     * @throws Exception
     */
    protected void appendMailSubject(amo.editor.blender.model.MergingData data, File outputFile) throws Exception {
        String doc;
        // The whole output file is read into memory through FileReader, which uses the platform
        // default charset.
        try (FileReader xmlMergedFile = new FileReader(outputFile)) {
            doc = IOUtils.toString(xmlMergedFile);
        }

        Matcher m = titlePattern.matcher(doc);
        if (!m.find()) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "pas de balise title trouvé");
            return;
        }
        // The title text runs through the HTML-to-plain-text filter. An empty result leaves the
        // data file untouched.
        String resultString = titleFilter.filter(m.group("title"));
        
        if (resultString.length() > 0) {
            Logger.getLogger(getClass().getName()).log(Level.FINER, "title : " + resultString );
            // external entities and DTDs are not resolved while parsing the data file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // The data file, not the output file, receives the new element, appended as the last
            // child of its root element.
            Document xmlDoc = docBuilder.parse(data.getXmlFile());

            Element nodeElt = xmlDoc.createElement("amo-var");
            nodeElt.setTextContent(resultString);
            nodeElt.setAttribute("name", "amo-message-subject");
            xmlDoc.getDocumentElement().appendChild(nodeElt);

            DOMSource domsource = new DOMSource(xmlDoc);
            Transformer transformer = transformerFactory.newTransformer();
            // A Transformer created without a stylesheet copies the DOM as is, so the modified
            // document is written back over the same data file.
            transformer.transform(domsource, new StreamResult(data.getXmlFile()));

            Logger.getLogger(getClass().getName()).log(Level.FINER, "fichier xml modifié");
        }
    }

    protected StringFilter titleFilter = new HtmlToUnicodePlainText();
    protected AbstractConfig config;

    @Override
    public boolean setConsumed(amo.editor.blender.model.MergingData data, File outputFile, boolean isConsumed) {
        try {
            // Only successful merges are handled. A non-null extractVarData result for
            // "amo-message-subject" skips the step, so the subject is not added twice.
            if (isConsumed && null == data.extractVarData("amo-message-subject")) {
                appendMailSubject(data, outputFile);
            }
        } catch (Exception ex) {
            Logger.getLogger(PrepEmailDataConsumers.class.getName()).log(Level.SEVERE, "An exception occured during processing data consumption : {0}", ex.getMessage());
            // The exception is only logged, and the status forwarded becomes false.
            isConsumed = false;
        }

        return followingDataConsumer.setConsumed(data, outputFile, isConsumed);
    }

    @Override
    public AbstractConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(AbstractConfig config) {
        this.config = config;
    }
}
