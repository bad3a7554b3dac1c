/*
 * Ends a chain without side effects: both overloads return the incoming consumed flag unchanged,
 * so the caller's outcome passes through as is.
 */
package amo.editor.blender.model.file;

import amo.editor.blender.model.ListConsumers;

import java.io.File;

/**
 * A data consumer that does nothing
 */
public class EmptyDataConsumers extends DataConsumersAbstract implements ListConsumers {

    @Override
    public boolean setConsumed(MergingData data, File output, boolean isConsumed) {
        return isConsumed;
    }

    @Override
    public boolean setConsumed(amo.editor.blender.model.MergingList list, File output, boolean isConsumed) {
        return isConsumed;
    }
}
