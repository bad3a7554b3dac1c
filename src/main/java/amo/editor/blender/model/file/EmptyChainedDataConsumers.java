/*
 * Passes consumption notices on to a following data consumer, acting as one link in a chain of
 * consumers. Both setConsumed overloads return the following consumer's result when it can take
 * the call. Otherwise they pass back the incoming isConsumed flag unchanged. The default
 * constructor links to a plain EmptyDataConsumers, and the follower may later be replaced or set
 * to null.
 */
package amo.editor.blender.model.file;

import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.ListConsumers;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmptyChainedDataConsumers extends EmptyDataConsumers implements ChainedDataConsumers {

    protected amo.editor.blender.model.DataConsumers followingDataConsumer;

    public EmptyChainedDataConsumers() {
        this.followingDataConsumer = new EmptyDataConsumers();
        // Each constructor sets this runtime class's logger to ALL so the FINE and FINER traces
        // below are not dropped at logger level; handlers still decide what is output.
        Logger.getLogger(getClass().getName()).setLevel(Level.ALL);
         Logger.getLogger(getClass().getName()).setUseParentHandlers(true);
    }

    public EmptyChainedDataConsumers(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
         Logger.getLogger(getClass().getName()).setLevel(Level.ALL);
         Logger.getLogger(getClass().getName()).setUseParentHandlers(true);
    }
    
    @Override
    public amo.editor.blender.model.DataConsumers getFollowingDataConsumer() {
        return followingDataConsumer;
    }

    @Override
    public void setFollowingDataConsumer(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
    }

    @Override
    public boolean setConsumed(amo.editor.blender.model.MergingList list, File output, boolean isConsumed) {
        if (null == followingDataConsumer) {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Pas de consommateur chainé pour MergingList");
            return isConsumed;
        }
        // A list notice is forwarded only when the follower implements ListConsumers; otherwise
        // the miss is logged and the flag is returned as received.
        if (followingDataConsumer instanceof ListConsumers) {
             Logger.getLogger(getClass().getName()).log(Level.FINE, "Appel du consomateur chainé de List");
             return ((ListConsumers) followingDataConsumer).setConsumed(list, output, isConsumed);
        } else {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Le consommateur chainé n'implemente pas ListConsumers");
        }
        
        return isConsumed;
    }

    @Override
    public boolean setConsumed(MergingData data, File output, boolean isConsumed) {
        if(null == followingDataConsumer) {
            Logger.getLogger(getClass().getName()).log(Level.FINER, "Pas de consommateur pour MergingData");
            return isConsumed;
        }
        Logger.getLogger(getClass().getName()).log(Level.FINER, "Appel du consommateur chainé pour MergingData");
        // MergingData needs no type check, because any DataConsumers follower accepts it directly.
        return followingDataConsumer.setConsumed(data, output, isConsumed);
    }

   
    
}
