package amo.editor.blender.model.webservice;

import amo.common.config.AbstractConfig;

/**
 * Makes models served by the model server; their data are read from files
 */
public class MergingFactory extends amo.editor.blender.model.file.MergingFactory {

    @Override
    public amo.editor.blender.model.MergingModel newMergingModelInstance(AbstractConfig config) {
        MergingModel model = new MergingModel();
        model.setConfig(config);
        return null == model.getData() ? null : model;
    }

    @Override
    public amo.editor.blender.model.MergingModelsList newMergingModelsListInstance(AbstractConfig config) {
        return configure(new MergingModelsList(), config);
    }
}
