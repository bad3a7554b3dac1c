/*
 * Renders a PDF by applying an XSLT stylesheet to an XML data file and piping the generated FO
 * straight into FOP as SAX events, so no FO file is written. setConfig stores the configuration
 * and calls init. init builds the FopFactory from the FOP configuration file under the base path,
 * plus a user agent, unless either was already injected through its setter. transform needs both
 * to exist and judges success by the output file's size.
 */
package amo.editor.blender;

import amo.common.config.AbstractConfig;
import amo.editor.blender.config.CmdLineArgs;
import amo.editor.blender.model.MergingConfigurable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.xml.sax.SAXException;

public class PdfFopTransformer implements Transformer,MergingConfigurable {

    /**
     * Element paths, written without namespace prefixes, describing a stylesheet that produces
     * XSL-FO: xml output, a root with layout-master-set and page-sequence, and a flow into
     * xsl-region-body. Subclasses declare their own array under the same name.
     */
    public static final String[] MODEL_CHECKING_XPATHS
            = new String[]{
                "/stylesheet",
                "/stylesheet/output[@method='xml']",
                "/stylesheet//root",
                "/stylesheet//root//layout-master-set",
                "/stylesheet//root//page-sequence",
                "/stylesheet//root//flow[@flow-name='xsl-region-body']"
            };
    /**
     * Null until set through the setter or created by init; transform dereferences both.
     */
    FopFactory fopFactory;
    FOUserAgent foUserAgent;
    
    protected  AbstractConfig config;

    public FopFactory getFopFactory() {
        return fopFactory;
    }

    public void setFopFactory(FopFactory fopFactory) {
        this.fopFactory = fopFactory;
    }

    public FOUserAgent getFoUserAgent() {
        return foUserAgent;
    }

    public void setFoUserAgent(FOUserAgent foUserAgent) {
        this.foUserAgent = foUserAgent;
    }

    @Override
    public boolean transform(File outputFile, File xsltFile, File xmlDataFile) throws FileNotFoundException, IOException {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Transforming using pdfFop Transformer...");
        boolean result = false;
        OutputStream out;
        Logger.getLogger(getClass().getName()).log(Level.FINEST, "Oppening output stream");
        out = new FileOutputStream(outputFile);
        out = new BufferedOutputStream(out);
        try {
            // Create fop instance with desired output format
            Logger.getLogger(getClass().getName()).log(Level.FINEST, "Creating new fop instance");
            Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);

            // Setup XSLT
            Logger.getLogger(getClass().getName()).log(Level.FINEST, "Creating transformer factory instance");
            javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
            Logger.getLogger(getClass().getName()).log(Level.FINEST, "Creating transformer instance");

            javax.xml.transform.Transformer transformer = factory.newTransformer(new StreamSource(xsltFile));

            transformer.setParameter("versionParam", "2.0");

            Logger.getLogger(getClass().getName()).log(Level.FINEST, "Reading data file : {0}", xmlDataFile);
            Source src = new StreamSource(xmlDataFile);

            // Resulting SAX events (the generated FO) must be piped through to FOP
            Logger.getLogger(getClass().getName()).log(Level.FINEST, "Creating new SAXResult for fop events");
            // The transformer's output becomes SAX events delivered to FOP's handler, so FOP lays
            // out the pages while the XSLT runs.
            Result res = new SAXResult(fop.getDefaultHandler());
            Logger.getLogger(getClass().getName()).log(Level.FINEST, "applying transformation with data and model");
            // Start XSLT transformation and FOP processing
            transformer.transform(src, res);
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Success!");
            // Flushing first pushes buffered bytes to the file so length() sees them. An output of
            // 500 bytes or less counts as failure even without an exception.
            out.flush();
            result = outputFile.length()>500; 

        } catch (FOPException | TransformerException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Erreur : {0}", e.getMessage());
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "FAIL!");
            result = false;
        } finally {
            out.close();
        }
        return result;
    }

    @Override
    public AbstractConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(AbstractConfig config) { 
        this.config = config;
        init();
    }
    public void init(){
        if( null == fopFactory){
            fopFactory = FopFactory.newInstance();
            File baseDir = config.getPath(CmdLineArgs.ARG_BASEPATH.arg);
            
            try {
                // The FOP configuration file is resolved against the base path, defaulting to
                // amo-edit.xml. A parse or read error is only logged, and the factory keeps its
                // defaults.
                fopFactory.setUserConfig(new File(baseDir, fopConfigFile));
            } catch (SAXException | IOException ex) {
                Logger.getLogger(PdfFopTransformer.class.getName()).log(Level.SEVERE, "Fop config error : {0}", ex.getMessage());
            }
            // Relaxed validation lets FOP continue past FO that breaks the specification instead
            // of failing the render.
            fopFactory.setStrictValidation(false);
        }
        if( null == foUserAgent){
            foUserAgent = fopFactory.newFOUserAgent();
        }
    }
    protected String fopConfigFile = "amo-edit.xml";
    public String getFopConfigFile() {
        return fopConfigFile;
    }

    public void setFopConfigFile(String fopConfigFile) {
        this.fopConfigFile = fopConfigFile;
    }
}
