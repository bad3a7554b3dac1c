/*
 * Marks each processed XML data file by renaming it with a .OK or .KO suffix according to the
 * merge result. It then forwards the possibly downgraded status to the next consumer. A file
 * already ending in .KO stays failed. One ending in .OK is renamed to .KO only on failure. Any
 * other file gets the suffix appended. A successful rename points the data at the new file, and a
 * failed rename turns the status to false.
 */
package amo.editor.blender.model.file;

import amo.editor.blender.model.ChainedDataConsumers;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * set consumed or failed status to a consummed file by a rename to the
 * datafile.
 */
public class RenameFileConsumer extends DataConsumersAbstract implements ChainedDataConsumers {

    public static final String EXTENSION_FAIL = ".KO";
    public static final String EXTENSION_SUCCESS = ".OK";

    protected amo.editor.blender.model.DataConsumers followingDataConsumer;

    @Override
    public amo.editor.blender.model.DataConsumers getFollowingDataConsumer() {
        // An empty consumer is created on first use, so setConsumed can forward even when no next
        // link was set.
        if (null == followingDataConsumer) {
            followingDataConsumer = new amo.editor.blender.model.EmptyDataConsumers();
        }
        return followingDataConsumer;
    }

    @Override
    public void setFollowingDataConsumer(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
    }

    public RenameFileConsumer() {
    }

    @Override
    public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed) {
        try {
            // &= means the status can only go from true to false in this link.
            isConsumed &= _setConsumed(data, outputFile, isConsumed);
        } catch (Exception ex) {
            Logger.getLogger(RenameFileConsumer.class.getName()).log(Level.SEVERE, "An exception occured during processing data consumption : {0}", ex.getMessage());
            isConsumed = false;
        }
        return getFollowingDataConsumer().setConsumed(data, outputFile, isConsumed);
    }

    protected boolean _setConsumed(MergingData data, File outputFile, boolean isConsumed) {
        File targetDataFile = null;
        // The suffix checks use the upper-cased name, so "a.xml.ko" also counts as failed.
        String fileName = data.getXmlDataFile().getName().toUpperCase();
        if (fileName.endsWith(EXTENSION_FAIL)) {
            isConsumed = false;
        } else if (fileName.endsWith(EXTENSION_SUCCESS)) {

            if (!isConsumed) {
                String wrongName = data.getXmlDataFile().getName();
                // Example: a failing "a.xml.ok" becomes "a.xml.KO". Only the three-character
                // suffix is replaced, and the base keeps its case.
                String baseName = wrongName.substring(0, wrongName.length() - EXTENSION_SUCCESS.length());
                String newName = baseName + EXTENSION_FAIL;
                targetDataFile = new File(data.getXmlDataFile().getParentFile(), newName);
            }
            
        } else {

            // Example: "a.xml" becomes "a.xml.OK" on success or "a.xml.KO" on failure.
            targetDataFile = getTargetFile(data, outputFile, isConsumed);
 
        }
        if (null != targetDataFile) {
            // renameTo reports failure by returning false. The data then keeps its old file, and
            // the status becomes false.
            if (data.getXmlDataFile().renameTo(targetDataFile)) {
                data.setXmlDataFile(targetDataFile);
            } else {
                isConsumed = false;
            }
        }

        return isConsumed;
    }

    protected File getTargetFile(MergingData data, File outputFile, boolean isConsumed) {
        String resultExtension = isConsumed ? EXTENSION_SUCCESS : EXTENSION_FAIL;
        String newName = data.getXmlDataFile().getName() + resultExtension;
        return new File(data.getXmlDataFile().getParentFile(), newName);
    }
}
