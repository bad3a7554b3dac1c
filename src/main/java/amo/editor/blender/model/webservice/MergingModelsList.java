package amo.editor.blender.model.webservice;

import amo.editor.blender.config.CmdLineArgs;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * List of model data maps fetched through the web service. When a model id is configured, the list
 * holds just that one model.
 */
public class MergingModelsList extends amo.editor.blender.model.MergingModelsList {
    
    protected WebServiceAdapter wsAdapter;
    protected HashMap<String, String>[] data;

    public WebServiceAdapter getWsAdapter() {
        return wsAdapter;
    }

    public void setWsAdapter(WebServiceAdapter wsAdapter) {
        this.wsAdapter = wsAdapter;
        init();
    }

    @Override
    public MergingModel get(int index) {

        // An out-of-range index gives null instead of throwing.
        if (index >= size()) {
            return null;
        }
        if (index < 0) {
            return null;
        }
        // Every call builds a new model, and with it a new temporary XSL file.
        MergingModel model = new MergingModel(data[index]);
        model.setConfig(config);
        return model;

    }

    @Override
    public boolean init() {
        if (null == wsAdapter) {
            wsAdapter = new WebServiceAdapter();
        }
        // Cleared first, so any failed init below leaves size() at 0.
        data = null;
        wsAdapter.setConfig(config);
        String modelId = config.getValue(CmdLineArgs.ARG_MODELE.arg);
        if (null == modelId) {
            Object models[] = getMergingModels();
            if (null == models) {
                return false;
            }
            if (models.length < 1) {
                return false;
            }
            // Only the first element is checked; the cast assumes all the others are maps too.
            if (!(models[0] instanceof HashMap)) {
                return false;
            }
            data = (HashMap<String, String>[]) models;
            return true;
        } else {
            // The cast assumes the factory returns this package's MergingModel.
            amo.editor.blender.model.MergingModel model = getMergingFactory().newMergingModelInstance(config);
            if (null == model) {
                return false;
            }
            data = new HashMap[]{
                ((amo.editor.blender.model.webservice.MergingModel) model).getData()
            };
            return true;
        }

    }

    @Override
    public int size() {
        if (data == null) {
            return 0;
        }
        return data.length;
    }

    public Object[] getMergingModels() {
        Object[] result = null;
        String methodName = "getMergingModels";
        try {
            // No arguments, count or offset are sent. On IOException the failure is logged and
            // null is returned.
            result = wsAdapter.requestForArray(methodName,null,null,null);

        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error when trying to get models list : {0}", ex.getMessage());
        }
        return result;

    }
}
