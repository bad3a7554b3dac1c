package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

/**
 * Makes the models and data lists of one model source
 */
public interface MergingFactoryInterface {

    /**
     * @param config configuration naming the model
     * @return the model, or null when it can't be had
     */
    MergingModel newMergingModelInstance(AbstractConfig config);

    MergingModelsList newMergingModelsListInstance(AbstractConfig config);

    /**
     * @param config configuration of the list and of its data consumers
     * @param model model whose data are listed
     * @return the data list of the model
     */
    MergingList newMergingListInstance(AbstractConfig config, MergingModel model);
}
