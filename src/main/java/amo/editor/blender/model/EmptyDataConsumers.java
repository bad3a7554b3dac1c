/*
 * A consumer for both single data and whole lists that does nothing and returns the isConsumed
 * flag unchanged.
 */
package amo.editor.blender.model;

import java.io.File;

/**
 * A data consumer that does nothing
 */
public class EmptyDataConsumers implements DataConsumers, ListConsumers {

    @Override
    public boolean setConsumed(MergingData data, File output, boolean isConsumed) {
        return isConsumed;
    }

    @Override
    public boolean setConsumed(MergingList list, File output, boolean isConsumed) {
        return isConsumed;
    }
}
