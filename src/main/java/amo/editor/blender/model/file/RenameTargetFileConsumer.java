/*
 * Renames the generated output file by appending .KO when the merge failed, and leaves successful
 * outputs as they are. It then forwards the status to the next consumer. An output already ending
 * in .KO forces the status to failure without another rename. A failed rename here is only logged
 * and does not change the status.
 */
package amo.editor.blender.model.file;

import amo.editor.blender.model.ChainedDataConsumers;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RenameTargetFileConsumer extends DataConsumersAbstract implements ChainedDataConsumers {

    protected amo.editor.blender.model.DataConsumers followingDataConsumer;

    @Override
    public amo.editor.blender.model.DataConsumers getFollowingDataConsumer() {
        // An empty consumer is installed on first use, so forwarding works when no next link was
        // set.
        if (null == followingDataConsumer) {
            followingDataConsumer = new amo.editor.blender.model.EmptyDataConsumers();
        }
        return followingDataConsumer;
    }

    @Override
    public void setFollowingDataConsumer(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
    }

    public RenameTargetFileConsumer() {
    }

    @Override
    public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed) {
        try {
            Logger.getLogger(RenameTargetFileConsumer.class.getName()).log(Level.FINE, "Applying rules for target nome for succes or failure : {0}", isConsumed);
            // As in the data-file renamer, &= can only turn success into failure.
            isConsumed &= _setConsumed(data, outputFile, isConsumed);
        } catch (Exception ex) {
            Logger.getLogger(RenameTargetFileConsumer.class.getName()).log(Level.SEVERE, "An exception occured during processing data consumption : {0}", ex.getMessage());
            isConsumed = false;
        }
        return getFollowingDataConsumer().setConsumed(data, outputFile, isConsumed);
    }

    public boolean _setConsumed(MergingData data, File outputFile, boolean isConsumed) {
        // Upper-casing makes the check match "out.html.ko" as well.
        String fileName = outputFile.getName().toUpperCase();
        if (fileName.endsWith(RenameFileConsumer.EXTENSION_FAIL)) {
            Logger.getLogger(RenameTargetFileConsumer.class.getName()).log(Level.FINE, "Output file has already fail extension");
            isConsumed = false;
        } else if (!isConsumed) {
            Logger.getLogger(RenameTargetFileConsumer.class.getName()).log(Level.FINER, "File extension change, due to failure");
            File targetOutputFile = getTargetFile(outputFile);
            // Example: a failed "out.html" becomes "out.html.KO". The outputFile passed on to the
            // next consumer still names the old path.
            if (outputFile.renameTo(targetOutputFile)) {
                 Logger.getLogger(RenameTargetFileConsumer.class.getName()).log(Level.FINE, "Output file renamed : {0}", targetOutputFile.getName());
            } else {
                Logger.getLogger(RenameTargetFileConsumer.class.getName()).log(Level.WARNING, "Output file rename failed ");
            }
        }
        return isConsumed;
    }

    protected File getTargetFile(File outputFile) {
        String newName = outputFile.getName() + RenameFileConsumer.EXTENSION_FAIL;
        return new File(outputFile.getParentFile(), newName);
    }
}
