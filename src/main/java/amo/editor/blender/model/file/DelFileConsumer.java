/*
 * Chain link that, once data is marked consumed, deletes files tied to it: every fixed resource
 * path, then the entry named by the data id under each identified base path, then the data's XML
 * file. The result of that last deletion becomes the consumed flag passed to the next consumer,
 * which defaults to an empty consumer when none is set; list-level calls are only forwarded.
 */
package amo.editor.blender.model.file;

import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.ListConsumers;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Delete data, xml files related to data
 */
public class DelFileConsumer extends DataConsumersAbstract implements ListConsumers, ChainedDataConsumers {

    @Override
    public boolean setConsumed(MergingData data, File output, boolean isConsumed) {
        if (!isConsumed) {
            // Nothing is deleted for unconsumed data; the flag goes straight down the chain.
            return getFollowingDataConsumer().setConsumed(data, output, isConsumed);
        }

        // delete fixed parts
        for (int i = 0; i < _fixedRessourcesPath.length; i++) {
            // Fixed paths are the same for every item, so they are removed again on each consumed
            // item.
            File file = _fixedRessourcesPath[i];
            if (file.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch ( IOException ex) {
                    Logger.getLogger(DelFileConsumer.class.getName()).log(Level.INFO, "Could not delete directory {0}", file);
                }
            } else {
                file.delete();
            }
        }

        //delete identified parts
        for (int i = 0; null != data.getId() && i < _identifiedRessourcesBasePath.length; i++) {
            File file = new File(_identifiedRessourcesBasePath[i],data.getId().toString());
            // Example: base /res with id "." resolves to /res itself and id "../x" to /x, both
            // rejected, so only entries strictly below the base are removed.
            if (!isInsideBase(_identifiedRessourcesBasePath[i], file)) {
                Logger.getLogger(DelFileConsumer.class.getName()).log(Level.WARNING, "Ressource {0} is outside of its base path, not deleted", file);
                continue;
            }
            if (file.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch ( IOException ex) {
                    Logger.getLogger(DelFileConsumer.class.getName()).log(Level.INFO, "Could not delete directory {0}", file);
                }
            } else {
                file.delete();
            }
            
        }

        // Delete data xml file
        isConsumed = data.getXmlDataFile().delete();

        return getFollowingDataConsumer().setConsumed(data, output, isConsumed);
    }

    @Override
    public boolean setConsumed(amo.editor.blender.model.MergingList list, File output, boolean isConsumed) {        
        amo.editor.blender.model.DataConsumers followingConsumer = getFollowingDataConsumer();
         // A following consumer that cannot take lists ends the chain with true.
         if (followingConsumer instanceof ListConsumers) {
             Logger.getLogger(DelFileConsumer.class.getName()).log(Level.FINER, "Call folowing list consumer");
            return ((ListConsumers) followingConsumer).setConsumed(list, output, isConsumed);
         }         
        
        return true;
    }

    private static boolean isInsideBase(File base, File file) {
        // Both paths are made absolute and normalized so ".." segments are resolved before the
        // prefix check; startsWith compares whole path elements, so /res2 is not inside /res.
        java.nio.file.Path basePath = base.toPath().toAbsolutePath().normalize();
        java.nio.file.Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

    protected amo.editor.blender.model.DataConsumers followingDataConsumer;

    @Override
    public amo.editor.blender.model.DataConsumers getFollowingDataConsumer() {
        if (null == followingDataConsumer) {
            followingDataConsumer = new amo.editor.blender.model.EmptyDataConsumers();
        }

        return followingDataConsumer;
    }

    @Override
    public void setFollowingDataConsumer(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
    }
}
