package amo.editor.blender.model;

/**
 * A part that makes its members through a merging factory
 */
public interface MergingFactoryEnv {

    MergingFactoryInterface getMergingFactory();

    void setMergingFactory(MergingFactoryInterface mergingFactory);
}
