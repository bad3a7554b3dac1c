package amo.editor.blender.model;

import java.io.File;

/**
 * Works on a whole data list once all its data are merged
 */
public interface ListConsumers {

    boolean setConsumed(MergingList list, File output, boolean isConsumed);
}
