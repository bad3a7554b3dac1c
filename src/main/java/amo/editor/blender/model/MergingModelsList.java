/*
 * Abstract list of merging models that holds a configuration and a merging factory for its
 * subclasses. Setting the configuration stores it and then at once calls the subclass's init, so
 * init can read the new configuration through config.
 */
package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

import java.util.AbstractList;

/**
 * List of the available merging models.
 */

public abstract class MergingModelsList extends AbstractList implements MergingConfigurable ,MergingFactoryEnv {
    
    public final static String CONF_KEY = "models_list_conf";
    protected AbstractConfig config;
    protected MergingFactoryInterface mergingFactory;

    @Override
    public abstract MergingModel get(int index);

    @Override
    public AbstractConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(AbstractConfig config) {
        this.config= config;
        // The boolean that init returns is ignored here.
        init();
    }

    @Override
    public MergingFactoryInterface getMergingFactory() {
        return mergingFactory;
    }

    @Override
    public void setMergingFactory(MergingFactoryInterface mergingFactory) {
        this.mergingFactory = mergingFactory;
    }

   public abstract boolean init();

    
}
