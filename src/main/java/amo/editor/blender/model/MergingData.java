package amo.editor.blender.model;

import java.io.File;

/**
 * A data source to merge with a model
 */
public interface MergingData extends MergingDataParser {

    Object getId();

    File getXmlFile();

    /**
     * @param status merge result
     * @param outputFile file produced by the merge
     */
    void setDone(boolean status, File outputFile);

    boolean isDone();

    File getOutputFile();

    Object getModelId();

    Object extractModelId();
}
