/*
 * Declares a factory of merging factories, each built from a configuration.
 */
package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

public interface MergingMetaFactoryInterface {
    MergingFactoryInterface newMergingFactory(AbstractConfig config);
}
