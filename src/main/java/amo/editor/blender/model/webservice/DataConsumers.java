package amo.editor.blender.model.webservice;

/**
 * A data consumer that reports to the model server
 */
public interface DataConsumers extends amo.editor.blender.model.DataConsumers {

    /**
     * reports the merge of a data without output file name
     *
     * @param data the merged data
     * @param isConsumed merge result
     * @return the report result
     */
    boolean setConsumed(MergingData data, boolean isConsumed);
}
