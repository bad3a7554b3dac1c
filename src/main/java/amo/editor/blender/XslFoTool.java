package amo.editor.blender;

import amo.common.config.AbstractConfig;
import amo.editor.blender.config.CmdLineArgs;
import amo.editor.blender.model.DataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingFactoryInterface;
import amo.editor.blender.model.MergingList;
import amo.editor.blender.model.MergingMetaFactory;
import amo.editor.blender.model.MergingModel;
import amo.editor.blender.model.MergingModelsList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.MimeConstants;
import org.xml.sax.SAXException;

/**
 * Runs the modes of Main : each data of each model merged into the output
 * folder, then handed to the data consumers
 */
public class XslFoTool {

    protected AbstractConfig config;
    protected MergingFactoryInterface mergingFactory;

    public XslFoTool(AbstractConfig config) {
        this.config = config;
        this.mergingFactory = new MergingMetaFactory().newMergingFactory(config);
    }

    /**
     * @return the output folder, made when missing
     */
    public File getOutputFolder() {
        File outputFolder = config.getPath("outputPath", config.getPath(CmdLineArgs.ARG_BASEPATH.arg), "output");
        outputFolder.mkdirs();
        return outputFolder;
    }

    /**
     * mode auto : each model merged by the transformer its XSL or its
     * configuration chooses
     */
    public void autoTransformXsl() {
        walk(null, null, true);
    }

    /**
     * mode xsl : data merged with XSL-FO models into PDF
     */
    public void xslTransForm() {
        PdfFopTransformer transformer = new PdfFopTransformer();
        transformer.setConfig(config);
        walk(transformer, "pdf", true);
    }

    /**
     * mode to-fo : data merged with models into FO
     */
    public void xslMergeToFo() {
        xslMerge("fo");
    }

    /**
     * mode to-&lt;ext&gt; : data merged with models by plain XSLT
     *
     * @param ext extension of the output files
     */
    public void xslMerge(String ext) {
        walk(new XmlTextTransformer(), ext, true);
    }

    /**
     * mode bypass : no merge, each data handed to the data consumers
     */
    public void byPassProcess() {
        walk(null, null, false);
    }

    /**
     * mode fo : every FO file of the output folder rendered to a PDF beside it
     *
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void foTransform() throws FileNotFoundException, IOException {
        PdfFopTransformer pdfTransformer = new PdfFopTransformer();
        pdfTransformer.setConfig(config);
        File[] foFiles = getOutputFolder().listFiles((File file) -> file.getName().toLowerCase().endsWith(".fo"));
        if (null == foFiles) {
            return;
        }
        javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
        for (File foFile : foFiles) {
            File pdfFile = new File(foFile.getParentFile(), foFile.getName().replaceFirst("(?i)\\.fo$", ".pdf"));
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pdfFile))) {
                Fop fop = pdfTransformer.getFopFactory().newFop(MimeConstants.MIME_PDF, pdfTransformer.getFoUserAgent(), out);
                factory.newTransformer().transform(new StreamSource(foFile), new SAXResult(fop.getDefaultHandler()));
            } catch (SAXException | TransformerException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0} : {1}", new Object[]{foFile.getName(), ex.getMessage()});
            }
        }
    }

    /**
     * Walks the data of each model : merge (unless bypassed), then data
     * consumers, then list consumers once the list is done
     *
     * @param transformer transformer of every model, null to use each model's
     * own
     * @param extension extension of the output files, null to derive it from
     * the transformer
     * @param merge false to hand the data to the consumers without merge
     */
    protected void walk(Transformer transformer, String extension, boolean merge) {
        File outputFolder = getOutputFolder();
        MergingModelsList models = mergingFactory.newMergingModelsListInstance(config);
        for (int modelIx = 0; modelIx < models.size(); modelIx++) {
            MergingModel model = models.get(modelIx);
            Transformer modelTransformer = transformer;
            if (merge && null == modelTransformer) {
                modelTransformer = model.getTransformer();
                if (null == modelTransformer) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "No transformer for model {0}, skipped", model.getId());
                    continue;
                }
            }
            String ext = null == extension ? getExtension(modelTransformer) : extension;
            MergingList list = mergingFactory.newMergingListInstance(config, model);
            DataConsumers dataConsumers = list.getDataConsumers();
            for (int dataIx = 0; dataIx < list.size(); dataIx++) {
                MergingData data = list.get(dataIx);
                if (!merge) {
                    dataConsumers.setConsumed(data, null, true);
                    continue;
                }
                File output = new File(outputFolder, data.getXmlFile().getName().replaceFirst("\\.xml$", "." + ext));
                boolean result = false;
                try {
                    result = modelTransformer.transform(output, model.getXsltFile(), data.getXmlFile());
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Merge of {0} failed : {1}", new Object[]{data.getXmlFile(), ex.toString()});
                }
                data.setDone(result, output);
                dataConsumers.setConsumed(data, output, result);
            }
            if (dataConsumers instanceof ListConsumers) {
                ((ListConsumers) dataConsumers).setConsumed(list, outputFolder, true);
            }
        }
    }

    /**
     * @return the extension of the files the transformer makes
     */
    protected String getExtension(Transformer transformer) {
        if (transformer instanceof PdfFopTransformer) {
            return "pdf";
        } else if (transformer instanceof HtmlTransformer) {
            return "html";
        } else if (transformer instanceof PlainTextTransformer) {
            return "txt";
        }
        return "xml";
    }
}
