/*
 * Runs the example's [WEBSERVICE] section against a ModelServer process that serves one folder's
 * XSL files over SOAP. The tests check the merges, the modele filter and the handling of an error
 * answer. runOn starts the server and reads its endpoint from the first console line. It then
 * hands the URL to the blender, and stop kills the server after each test.
 */
package amo.editor.blender;

import static amo.editor.blender.Blend.example;
import static amo.editor.blender.Blend.read;
import static amo.editor.blender.Blend.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import modelserver.ModelServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Models served by the model server stand-in of stubs/, started on a free
 * localhost port, through the example's [WEBSERVICE] section
 */
class WebServiceTest {

    @TempDir
    Path dir;
    /**
     * Set by runOn, so every test must call runOn before stop runs.
     */
    Process server;

    @AfterEach
    void stop() {
        server.destroy();
    }

    boolean runOn(Path models, String... args) throws Exception {
        server = Blend.start(ModelServer.class, "0", models.toString());
        String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The caller's arguments come after these, so they can add to this section and URL.
        List<String> all = new ArrayList<>(List.of("--section", "webservice", "--modelWsdl.batch.url", started.substring(started.indexOf("http://"))));
        all.addAll(List.of(args));
        return run(example(dir), all.toArray(new String[0]));
    }

    @Test
    void servedModelsAreMergedAndReported() throws Exception {
        runOn(dir.resolve("xsl"));
        assertTrue(read(dir.resolve("output/data_1_001.pdf")).startsWith("%PDF"));
        assertTrue(read(dir.resolve("output/data_2_001.html")).contains("Alan Turing"));
        // ModelServer appends one "modelId;dataId;outputFileName" line per reported merge, so
        // exactly two lines mean each model was reported once.
        List<String> merges = Files.readAllLines(dir.resolve("xsl/" + ModelServer.MERGES_FILE));
        assertEquals(2, merges.size());
        assertTrue(merges.containsAll(List.of("1;001;data_1_001.pdf", "2;001;data_2_001.html")));
    }

    @Test
    void modeleArgumentMergesThatModelAlone() throws Exception {
        // Only model 2 is merged, so output holds the HTML page alone.
        runOn(dir.resolve("xsl"), "--modele", "2");
        assertEquals(List.of("data_2_001.html"), List.of(dir.resolve("output").toFile().list()));
    }

    @Test
    void errorAnswerIsLoggedAndGivesNoModels() throws Exception {
        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps only the first log parameter, where the server's error message is
                // expected.
                warnings.add(String.valueOf(record.getParameters()[0]));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Loggers are JVM-wide, so the handler is removed in finally.
        Logger logger = Logger.getLogger(amo.editor.blender.model.webservice.MergingModelsList.class.getName());
        logger.addHandler(handler);
        try {
            // A missing folder makes listFiles return null, and the server answers with an error
            // map instead of a model list.
            runOn(dir.resolve("missing"));
        } finally {
            logger.removeHandler(handler);
        }
        assertTrue(warnings.get(0).contains("models folder not readable"));
        assertFalse(Files.exists(dir.resolve("output/data_1_001.pdf")));
    }
}
