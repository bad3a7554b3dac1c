/*
 * Selects the model source by the configuration value under MergingModelsList.CONF_KEY. The value
 * webservice, in any letter case, gives the webservice factory, and any other value, including
 * none, gives the file factory.
 */
package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

/**
 * Chooses the merging factory of the configured model source
 */
public class MergingMetaFactory implements MergingMetaFactoryInterface {

    public static final String WEBSERVICE = "webservice";

    @Override
    public MergingFactoryInterface newMergingFactory(AbstractConfig config) {
        if (WEBSERVICE.equalsIgnoreCase(config.getValue(MergingModelsList.CONF_KEY))) {
            return new amo.editor.blender.model.webservice.MergingFactory();
        }
        return new amo.editor.blender.model.file.MergingFactory();
    }
}
