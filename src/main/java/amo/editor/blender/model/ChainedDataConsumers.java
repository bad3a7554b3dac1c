package amo.editor.blender.model;

/**
 * A data consumer that hands the data on to the following one
 */
public interface ChainedDataConsumers extends DataConsumers {

    DataConsumers getFollowingDataConsumer();

    void setFollowingDataConsumer(DataConsumers followingDataConsumer);
}
