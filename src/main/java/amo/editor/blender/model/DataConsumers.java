package amo.editor.blender.model;

import java.io.File;

/**
 * Works on a data once merged (or not)
 */
public interface DataConsumers {

    /**
     * @param data the merged data
     * @param output the output of the merge, may be null
     * @param isConsumed merge result
     * @return the consumption result
     */
    boolean setConsumed(MergingData data, File output, boolean isConsumed);
}
