/*
 * Wraps the list's own iterator and yields only the items whose isDone is true, skipping the rest;
 * hasNext looks ahead and holds the found item in data until next hands it out and clears it.
 */
package amo.editor.blender.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the data of a merging list that are done
 */
public class OutputIterator implements Iterator<MergingData> {

    protected MergingList mergingList;
    protected Iterator dataIterator;

    public OutputIterator(MergingList mergingList) {
        this.mergingList = mergingList;
        this.dataIterator = mergingList.iterator();
    }

    @Override
    public boolean hasNext() {
        // A non-null data means an item is already buffered, so repeated hasNext calls do not
        // advance past it.
        while (null == data && dataIterator.hasNext()) {
            data = (MergingData) dataIterator.next();
            if (data.isDone()) {
                return true;
            }
            data = null;
        }
        return null != data;
    }

    MergingData data;

    @Override
    public MergingData next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        MergingData next = data;
        data = null;
        return next;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
