package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.AbstractList;

/**
 * Manage source data to merge according to model and destination data configuration
 */

public abstract class MergingList extends AbstractList implements MergingConfigurable {
    //datas model 

    protected String modelId;
    /**
     * merging model to use with this list
     */
    protected MergingModel model;    
    protected AbstractConfig config;


    public MergingModel getModel() {
        return model;
    }

    /**
     * Sets the model id as well, so init() runs once per model change. A null model throws
     * NullPointerException here.
     */
    public void setModel(MergingModel model) {
        this.model = model;
        setModelId(model.getId());
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * Any id change re-runs init(), so the list always reflects the current model id.
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
        init();
    }

    @Override
    public abstract MergingData get(int index);

    @Override
    public AbstractConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(AbstractConfig config) {
        // The new config is stored before init() runs, so init() sees it.
        this.config = config;
        init();
    }

    /**
     * Initialize model and data iterator. Should be called each time, 
     * the list view change (model or data source)
     */ 
    public abstract boolean init();

     //data consumer who work on consumed data
    protected DataConsumers _dataConsumers = new EmptyDataConsumers();

    public DataConsumers getDataConsumers() {
        return _dataConsumers;
    }

    public void setDataConsumers(DataConsumers dataConsumers) {
        this._dataConsumers = dataConsumers;
    }

    // error observers, notified with a context and an error message

    protected PropertyChangeSupport errorsObserverSubject = new PropertyChangeSupport(this);

    public void addErrorObserver(PropertyChangeListener errorListener) {
        errorsObserverSubject.addPropertyChangeListener(errorListener);
    }

    public void notifyError(String errMsg, String context) {
        // The context is the property name and the message is the new value. The old value is
        // always null, so the event fires even when both are null.
        errorsObserverSubject.firePropertyChange(context,null, errMsg);
    }
    
    public void notifyError(Exception ex, String context) {
        errorsObserverSubject.firePropertyChange(context,null, ex.getMessage());
    }
}
