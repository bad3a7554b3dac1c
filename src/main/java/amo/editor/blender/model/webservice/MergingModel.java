/*
 * Builds a merging model from a map of string properties and writes its XSL property to a
 * temporary file that getXsltFile returns. The map either comes straight from the constructor or
 * is fetched from a web service through WebServiceAdapter. init does the work: it deletes the
 * previous temp file, refreshes data from the service when useService is set, then writes a new
 * file. setAdapter swaps the adapter and reruns init. A model built with the no-arg constructor
 * therefore needs the inherited config and an adapter, or an init call, before it has data or a
 * file.
 */
package amo.editor.blender.model.webservice;

import amo.editor.blender.config.CmdLineArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axis.AxisFault;

public class MergingModel extends amo.editor.blender.model.MergingModel {
    protected HashMap<String, String> data;

    public static final String PRPT_NAME = "modelName";
    public static final String PRPT_ID = "modelId";
    public static final String PRPT_XSL = "xsl";
    protected boolean useService = true;
    protected File xslFile;
    protected WebServiceAdapter wsAdapter;

    public MergingModel() {
    }

    /**
     * Turns the service off, so init only writes this map's xsl entry to a file.
     */
    public MergingModel(HashMap<String, String> data) {
        this.data = data;
        this.useService = false;
        init();
    }

    @Override
    public File getXsltFile() {
        return xslFile;
    }

    @Override
    public boolean init() {
        // Deleting the old temp file keeps repeated init calls, for example through setAdapter,
        // from leaving stale files behind.
        if(null != xslFile){
            xslFile.delete();
        }
        if (useService) {
            if (null == wsAdapter) {
                wsAdapter = new WebServiceAdapter();
            }
            wsAdapter.setConfig(config);
            // The model key comes from the command-line argument config; when getModel fails it
            // returns null, so init returns false.
            data = getModel(config.getValue(CmdLineArgs.ARG_MODELE.arg));
        }
        if (null != data) {
            try {
                xslFile = File.createTempFile("tmp", ".xsl");
                xslFile.deleteOnExit();
                FileOutputStream stream = new FileOutputStream(xslFile);
                // A map with no xsl entry still produces a file, just an empty one.
                if (null != data.get(PRPT_XSL)) {
                    stream.write(data.get(PRPT_XSL).getBytes("utf-8"));
                }
                stream.close();

            } catch (IOException ex) {
                Logger.getLogger(MergingModel.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
                return false;
            } catch (Exception e) {
                Logger.getLogger(MergingModel.class.getName()).log(Level.SEVERE, "{0}", e.getMessage());
                return false;
            }
        }
        // True only when data exists and writing the file did not fail.
        return (null != data);
    }

    public WebServiceAdapter getAdapter() {
        return wsAdapter;
    }

    public void setAdapter(WebServiceAdapter adapter) {
        this.wsAdapter = adapter;
        this.init();
    }

    /**
     * Sends the model key to the service's getModel operation. A map reply is unwrapped from its
     * "result" key and kept only if that value is itself a map. Any other non-null reply becomes a
     * one-entry map under PRPT_XSL. Faults and other exceptions are logged and give null.
     */
    public HashMap<String, String> getModel(Object model) {
        String methodName = "getModel";
        Object[] args = {model};
        try {
            Object result = wsAdapter.invoke(methodName, args);
            if (null == result) {
                return null;
            } else if (result instanceof HashMap) {
                result = ((HashMap<String, String>) result).get("result");
                return (result instanceof HashMap) ? (HashMap<String, String>) result : null;
            } else {
                // A plain result is taken as the XSL content itself
                HashMap<String, String> modelData = new HashMap<String, String>();
                modelData.put(PRPT_XSL, result.toString());
                return modelData;
            }
        } catch (AxisFault ex) {
            Logger.getLogger(MergingModel.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
        } catch (Exception e) {
            Logger.getLogger(MergingModel.class.getName()).log(Level.SEVERE, "{0}", e.getMessage());
        }

        return null;
    }

    @Override
    public String getId() {
        // Needs data from the map constructor or from a successful init; with null data this
        // throws NullPointerException.
        return data.get(PRPT_ID);
    }

    @Override
    public String getName() {
        return data.get(PRPT_NAME);
    }

    public HashMap<String, String> getData() {
        return data;
    }
}
