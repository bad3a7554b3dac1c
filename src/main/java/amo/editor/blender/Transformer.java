package amo.editor.blender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Merges a data file with a model into an output file
 */
public interface Transformer {

    /**
     * @param outputFile file to produce
     * @param xsltFile model
     * @param xmlDataFile data
     * @return true when the output was produced
     * @throws FileNotFoundException
     * @throws IOException
     */
    boolean transform(File outputFile, File xsltFile, File xmlDataFile) throws FileNotFoundException, IOException;
}
