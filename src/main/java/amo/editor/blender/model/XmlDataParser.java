package amo.editor.blender.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parser for data wrapped in Xml format
 */
public class XmlDataParser implements MergingDataParser{

    protected File xmlDataFile;
    /**
     * A single XPath is shared, and compileVarExpression replaces its variable resolver before
     * every compile.
     */
    XPath xpath = XPathFactory.newInstance().newXPath();

    public XmlDataParser() {
        
    }

    public XmlDataParser(File xmlDataFile) {
        this.xmlDataFile = xmlDataFile;
    }

    public File getXmlDataFile() {
        return xmlDataFile;
    }

    public void setXmlDataFile(File xmlDataFile) {
        this.xmlDataFile = xmlDataFile;
    }

    @Override
    public Object extractVarData(String varname) {
        // Any vartype other than 2 is read as a simple var.
        return extractVarData(varname, 1);
    }
    @Override
        public Object extractVarData(String varname,int vartype) {
        // 2 : multiline var, otherwise simple var
        if (2 == vartype) {
            // Returns a list of row maps. Read or XPath failures are logged and give null.
            try {
                return extractMultilineVarData(varname, xmlDataFile);
            } catch (FileNotFoundException | XPathExpressionException ex) {
                Logger.getLogger(XmlDataParser.class.getName()).log(Level.SEVERE, "Multilines data extraction failed : {0}", ex.getMessage());
            }
            return null;
        }
        try {
            return extractSimpleVarData(varname, xmlDataFile);
        } catch (FileNotFoundException | XPathExpressionException ex) {
            Logger.getLogger(XmlDataParser.class.getName()).log(Level.SEVERE, "Simple var data extraction failed : {0}", ex.getMessage());
        }
        return null;
    }    

 

    /**
     * Extract model Id from Data set    
     * @param xmlDataFile
     * @return
     * @throws FileNotFoundException
     * @throws XPathExpressionException 
     */
    public String extractModelId(File xmlDataFile) throws FileNotFoundException, XPathExpressionException {
        // The model id is stored as the simple var "amo-model-id".
        return extractSimpleVarData("amo-model-id",xmlDataFile);
    }
    
    
    /**
     * return the content of a simple var id
     * @param varName name of the requiered var
     * @param xmlDataFile data to search in
     * @return the value of the var
     * @throws FileNotFoundException
     * @throws XPathExpressionException 
     */
    public String extractSimpleVarData (String varName, File xmlDataFile) throws FileNotFoundException, XPathExpressionException {
        // Each call opens a new stream on the file, and evaluation parses the whole document
        // again.
        InputSource _xmlDataSource = new InputSource(new FileInputStream(xmlDataFile));
        XPathExpression exp = compileVarExpression("/amoroot/amo-var[@name=$varName]/text()", varName);
        String resultat = exp.evaluate(_xmlDataSource);
        // Empty text, including a var that is absent, is returned as null.
        return resultat.length() == 0 ? null : resultat;
    }

    /**
     * return list of fields define by the head element of a multiline var
     *@see #extractMultilineVarData(java.lang.String, java.io.File) 
     * @throws XPathExpressionException
     */
    public ArrayList<String> extractMultilineVarHeadNode(String varName, File xmlDataFile) throws FileNotFoundException, XPathExpressionException {

        InputSource _xmlDataSource = new InputSource(new FileInputStream(xmlDataFile));
        // Only amo-field elements that carry a name attribute count, in document order. Their
        // positions give the field names for row values.
        XPathExpression headExp = compileVarExpression("/amoroot/amo-multiline-var[@name=$varName]/amo-head/amo-field[@name]", varName);
        NodeList fields = (NodeList) headExp.evaluate(_xmlDataSource, XPathConstants.NODESET);

        ArrayList<String> result = new ArrayList<>();
        for (int iFields = 0; iFields < fields.getLength(); iFields++) {
            //compose element file
            Node fieldNode = fields.item(iFields);
            if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
                String fieldName = fieldNode.getAttributes().getNamedItem("name").getTextContent();
                result.add(fieldName);
            }
        }
        return result;
    }
    

    /**
     * Return a data from search in a mulitine var type
     * @param varName
     * @param xmlDataFile
     * @return
     * @throws FileNotFoundException
     * @throws XPathExpressionException 
     */
    public List<HashMap> extractMultilineVarData(String varName, File xmlDataFile) throws FileNotFoundException, XPathExpressionException {
        ArrayList<HashMap> data = new ArrayList<>();
        InputSource _xmlDataSource = new InputSource(new FileInputStream(xmlDataFile));
        XPathExpression rowsExp = compileVarExpression("/amoroot/amo-multiline-var[@name=$varName]/amo-row", varName);
        NodeList rows = (NodeList) rowsExp.evaluate(_xmlDataSource, XPathConstants.NODESET);
        // The head is read in a second pass over the same file.
        ArrayList<String> fields = extractMultilineVarHeadNode(varName, xmlDataFile);

        for (int iRows = 0; iRows < rows.getLength(); iRows++) {
            NodeList rowNodes = rows.item(iRows).getChildNodes();
            HashMap<String, String> rowData = new HashMap<>();
            int iFields = 0;
            // Text and whitespace children are skipped, and only element children consume a field
            // name.
            for (int iRowData = 0; iRowData < rowNodes.getLength(); iRowData++) {
                Node valueNode = rowNodes.item(iRowData);
                if (valueNode.getNodeType() == Node.ELEMENT_NODE) {
                    // The n-th element child of a row takes the n-th head field name. A row with
                    // more element children than head fields throws IndexOutOfBoundsException.
                    String fieldName = fields.get(iFields++);
                    String value = rowNodes.item(iRowData).getTextContent();
                    rowData.put(fieldName, value);
                }
            }
            // A row with no element children still adds an empty map, so there is one map per row.
            data.add(rowData);
        }

        return data;
    }

    // binds $varName to the var name so that it is never parsed as xpath
    protected XPathExpression compileVarExpression(String expression, final String varName) throws XPathExpressionException {
        // Every variable in the expression resolves to varName, whatever its name. String.valueOf
        // turns a null varName into the text "null".
        xpath.setXPathVariableResolver(new XPathVariableResolver() {
            @Override
            public Object resolveVariable(QName variableName) {
                return String.valueOf(varName);
            }
        });
        return xpath.compile(expression);
    }

    public String getNodeContent(Document inputXmlDataDoc, XPathExpression expr) {
        return getNodeContent(inputXmlDataDoc, expr, null);
    }

    /**
     * Returns defaultValue both when nothing matches and when evaluation fails, since findNode
     * returns null in both cases.
     */
    public String getNodeContent(Document inputXmlDataDoc, XPathExpression expr, String defaultValue) {
        Node node = findNode(inputXmlDataDoc, expr);
        if (null == node) {
            Logger.getLogger(getClass().getName()).log(Level.FINER,"Node not found : {0}", expr.toString());
            return defaultValue;
        }
        return node.getTextContent();
    }

    public Node findNode(Document inputXmlDataDoc, XPathExpression expr) {

        try {
            // Gives the first matching node in document order. Gives null if none matches or
            // evaluation fails; failures are logged.
            return (Node) expr.evaluate(inputXmlDataDoc, XPathConstants.NODE);
        } catch (XPathExpressionException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "xpath evaluation exception : {0}", ex.getMessage());
        }
        return null;
    }

    public NodeList findNodeList(Document inputXmlDataDoc, XPathExpression expr) {

        try {
            // Null means evaluation failed, while no match gives an empty NodeList.
            return (NodeList) expr.evaluate(inputXmlDataDoc, XPathConstants.NODESET);
        } catch (XPathExpressionException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "xpath evaluation exception : {0}", ex.getMessage());
        }
        return null;
    }
}
