/*
 * Wraps one XML data file and reads values from it through an XmlDataParser, caching the data id
 * and model id after their first successful extraction. setXmlDataFile clears both caches so they
 * are read again from the new file. Completion is tracked by the output file alone: setDone stores
 * it only when status is true, and isDone checks that it is set.
 */
package amo.editor.blender.model.file;

import amo.editor.blender.model.XmlDataParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

public class MergingData implements amo.editor.blender.model.MergingData {

     //the xml file containing data sheded in the xml format
    protected File xmlDataFile;
    
    /**
     * Xml file containg data sheded in the xml format
     * @param xmlDataFile 
     * @param id id of the data 
     */
    public MergingData(File xmlDataFile,Object id) {
        this.xmlDataFile = xmlDataFile;
        this.id = id;
    }
    
    public MergingData(File xmlDataFile) {
        this.xmlDataFile = xmlDataFile;
        
    }

    public void setXmlDataFile(File xmlDataFile) {
        this.xmlDataFile = xmlDataFile;
        // Clearing these ties the cached ids to the current file; without it getId would return
        // values from the old file.
        id = null;
        modelId = null;
    }
    
    public File getXmlDataFile(){
        return xmlDataFile;
    }
    
    protected Object id = null;
    protected File outputFile;
    
    @Override
    public Object getId() {
        // A null result is not cached, so a file lacking the id is parsed again on every call.
        if (id == null) {
            id = _extractId();
        }
        
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    @Override
    public File getXmlFile() {
        return xmlDataFile;
    }

    protected String _extractId() {
        // Ids are read as simple variables through extractVarData, which yields null when the file
        // is unset or parsing fails.
        return (String) extractVarData("amo-data-id");
    }
    
    protected String _extractModelId() {
        String parsedModelId= (String) extractVarData("amo-model-id");
        Logger.getLogger(getClass().getName()).log(Level.FINER, "Extraction du modèle id");
        if (null == parsedModelId) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Le model id n'a pas pu être extrait des données");
        }
        return parsedModelId;
    }

    @Override
    public void setDone(boolean status, File outputFile) {
        // Example: setDone(true, f) makes isDone true; setDone(false, f) or setDone(true, null)
        // leaves outputFile null and isDone false.
        this.outputFile = status ? outputFile : null;
    }
    
    @Override
    public boolean isDone() {
        return null != outputFile;
    }
    
    @Override
    public File getOutputFile() {
        return outputFile;
    }
    
    @Override
    public Object extractVarData(String varname) {
        return extractVarData(varname, 1);
    }

    @Override
    public Object extractVarData(String varname,int vartype) {
        if (null == xmlDataFile) {
            return null;
        }
        // 2 : multiline var, otherwise simple var
        if (2 == vartype) {
            try {
                return dataParser.extractMultilineVarData(varname, xmlDataFile);
            } catch (FileNotFoundException | XPathExpressionException ex) {
                // Parse errors are logged and turned into null, so callers cannot tell a failure
                // from an absent variable.
                Logger.getLogger(MergingData.class.getName()).log(Level.SEVERE, "Multilines data extraction failed : {0}", ex.getMessage());
            }
            return null;
        }
        try {
            return  dataParser.extractSimpleVarData(varname, xmlDataFile);
        } catch (FileNotFoundException | XPathExpressionException ex) {
            Logger.getLogger(MergingData.class.getName()).log(Level.SEVERE, "Simple var data extraction failed : {0}", ex.getMessage());
        }
        return null;
    }

    protected Object modelId ;
    @Override
    public Object getModelId() {
        if (modelId == null) {
            modelId = _extractModelId();
        }
        return modelId;
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    
    //DATA PARSER
    
    protected XmlDataParser dataParser = new XmlDataParser();

    public XmlDataParser getDataParser() {
        return dataParser;
    }

    public void setDataParser(XmlDataParser dataParser) {
        this.dataParser = dataParser;
    }

    @Override
    public Object extractModelId() {
        // Unlike getModelId, this asks the parser's own model-id extraction on every call and
        // caches nothing; the file is passed even when null, whereas extractVarData checks for
        // that first.
        try {
            return dataParser.extractModelId(xmlDataFile);
        } catch (FileNotFoundException | XPathExpressionException ex) {
            Logger.getLogger(MergingData.class.getName()).log(Level.WARNING, "Model id extraction from data failed : {0}", ex.getMessage());
        }
        return null;
    }    
}
