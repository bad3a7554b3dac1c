package amo.editor.blender.model;

import java.util.Iterator;

/**
 * Iterates over the data of a merging list that are done
 */
public class OutputIterator implements Iterator<MergingData> {

    protected MergingList mergingList;
    protected Iterator dataIterator;

    public OutputIterator(MergingList merginList) {
        this.mergingList = merginList;
        this.dataIterator = merginList.iterator();
    }

    @Override
    public boolean hasNext() {
        while (dataIterator.hasNext()) {
            data = (MergingData) dataIterator.next();
            if (data.isDone()) {
                return true;
            }
        }
        return false;
    }

    MergingData data;

    @Override
    public MergingData next() {
        return data;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
