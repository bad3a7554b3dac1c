/*
 * Runs the program on a copy of the example folder with model.data-consumers[] lines added to
 * [PRODUCTION]. It checks what the chained consumers do to data files, output files and resources
 * after each merge.
 */
package amo.editor.blender;

import static amo.editor.blender.Blend.configure;
import static amo.editor.blender.Blend.example;
import static amo.editor.blender.Blend.run;
import static amo.editor.blender.Blend.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chain of data consumers named by model.data-consumers[], after each merge
 */
class DataConsumersTest {

    @TempDir
    Path dir;

    @Test
    void renameConsumersMarkMergedAndFailedFiles() throws IOException {
        // Two consumers in chain order: RenameTargetFileConsumer is made first, and
        // RenameFileConsumer follows it.
        configure(example(dir),
                "model.data-consumers[] = amo.editor.blender.model.file.RenameTargetFileConsumer",
                "model.data-consumers[] = amo.editor.blender.model.file.RenameFileConsumer");
        // mode xsl : the FO model makes a PDF, the HTML model fails
        run(dir, "--mode", "xsl");
        // The merged data file gets .OK and its PDF keeps its name.
        assertTrue(Files.exists(dir.resolve("xml/data_1_001.xml.OK")));
        assertTrue(Files.exists(dir.resolve("output/data_1_001.pdf")));
        // The failed data file gets .KO, and so does its output file.
        assertTrue(Files.exists(dir.resolve("xml/data_2_001.xml.KO")));
        assertTrue(Files.exists(dir.resolve("output/data_2_001.pdf.KO")));
    }

    @Test
    void delFileConsumerDeletesDataFileAndItsResources() throws IOException {
        configure(example(dir), "model.data-consumers[] = amo.editor.blender.model.file.DelFileConsumer");
        write(dir.resolve("ressources/001/logo.png"), "image");
        write(dir.resolve("ressources/002/logo.png"), "image");
        // Only model 1__letter runs. Its data file and ressources/001 are deleted, while
        // ressources/002 and the data of model 2 are kept.
        run(dir, "--modele", "1__letter");
        assertFalse(Files.exists(dir.resolve("xml/data_1_001.xml")));
        assertFalse(Files.exists(dir.resolve("ressources/001")));
        assertTrue(Files.exists(dir.resolve("ressources/002/logo.png")));
        assertTrue(Files.exists(dir.resolve("xml/data_2_001.xml")));
    }
}
