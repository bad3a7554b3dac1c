/*
 * Runs the whole blender through Main, in one JVM with Blend.run or in a child JVM with start, on
 * the sample setup that example(dir) writes into the temporary folder: editor.ini, XML data under
 * xml/ and XSL models under xsl/. run returns whether the mode succeeded. The child process is
 * used where the exit code, console text or log file is what gets checked. Outputs land in output/
 * and are named after the data file, with the extension the mode or transformer gives.
 */
package amo.editor.blender;

import static amo.editor.blender.Blend.configure;
import static amo.editor.blender.Blend.example;
import static amo.editor.blender.Blend.read;
import static amo.editor.blender.Blend.run;
import static amo.editor.blender.Blend.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    @Test
    void configurationIsEditorIniThenAlternateIniThenArguments() throws IOException {
        // The TEST section inherits BASE through "TEST : BASE", so basePath comes from BASE while
        // modele comes from TEST itself.
        write(dir.resolve("editor.ini"), "[BASE]\nbasePath = base\nmode = auto\noutputPath = ini\n[TEST : BASE]\nmodele = 1\n");
        write(dir.resolve("other.ini"), "[TEST]\nmode = to-fo\noutputPath = other\n");
        Main main = new Main();
        // The lower-case "test" still selects [TEST]. Later sources win: outputPath is "ini" in
        // editor.ini, "other" in other.ini and "arg" on the command line, and "arg" is kept. Both
        // "--key value" and "--key=value" forms are read.
        main.readParams(new String[]{"--inifile", dir.resolve("other.ini").toString(), "--section", "test", "--outputPath=arg"});
        assertEquals("base", main.config.getValue("basePath"));
        assertEquals("1", main.config.getValue("modele"));
        assertEquals("to-fo", main.config.getValue("mode"));
        assertEquals("arg", main.config.getValue("outputPath"));
        // Without --inifile, readParams throws instead of falling back to some default file.
        assertThrows(IOException.class, () -> new Main().readParams(new String[]{"--mode", "auto"}));
    }

    @Test
    void modeAutoMergesEachModelWithItsTransformer() throws IOException {
        // Auto mode lets each model choose: model 1 yields a PDF and model 2 an HTML page from the
        // same run.
        assertTrue(run(example(dir)));
        assertTrue(read(dir.resolve("output/data_1_001.pdf")).startsWith("%PDF"));
        assertTrue(read(dir.resolve("output/data_2_001.html")).contains("<h1>Dear Alan Turing,</h1>"));
    }

    @Test
    void modeXslMakesPdf() throws IOException {
        run(example(dir), "--mode", "xsl");
        assertTrue(read(dir.resolve("output/data_1_001.pdf")).startsWith("%PDF"));
    }

    @Test
    void modeToFoThenModeFoMakeFoThenPdf() throws IOException {
        // to-fo stops at the XSL-FO stage and leaves a .fo file. The second run, in fo mode,
        // reuses the same folder and renders that .fo into the PDF.
        run(example(dir), "--mode", "to-fo");
        assertTrue(read(dir.resolve("output/data_1_001.fo")).contains("Ada Lovelace"));
        assertTrue(run(dir, "--mode", "fo"));
        assertTrue(read(dir.resolve("output/data_1_001.pdf")).startsWith("%PDF"));
        // a PDF that can not be written fails the mode
        Files.delete(dir.resolve("output/data_1_001.pdf"));
        // A directory at the PDF's path makes the write fail, and the mode then reports false.
        Files.createDirectories(dir.resolve("output/data_1_001.pdf"));
        assertFalse(run(dir, "--mode", "fo"));
    }

    @Test
    void modeToExtMergesByPlainXslt() throws IOException {
        // The part after "to-" is used as the output extension, here .txt.
        run(example(dir), "--mode", "to-txt");
        assertTrue(read(dir.resolve("output/data_2_001.txt")).contains("Alan Turing"));
    }

    @Test
    void modeBypassHandsEachDataToTheConsumersWithoutMerge() throws IOException {
        // The [] key adds a data consumer to a list. RenameFileConsumer marks each data file by
        // adding .OK, and no merge output is written.
        configure(example(dir), "model.data-consumers[] = amo.editor.blender.model.file.RenameFileConsumer");
        assertTrue(run(dir, "--mode", "bypass"));
        assertTrue(Files.exists(dir.resolve("xml/data_1_001.xml.OK")));
        assertTrue(Files.exists(dir.resolve("xml/data_2_001.xml.OK")));
        assertEquals(0, dir.resolve("output").toFile().list().length);
    }

    @Test
    void modeFontMakesMetricsBesideEachFont() throws IOException {
        // user.dir is JVM-wide and sets where the fonts folder is looked for. It is restored in
        // finally so later tests are not affected.
        String userDir = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", dir.toString());
            // no fonts folder : nothing to make
            assertTrue(run(example(dir.resolve("example")), "--mode", "font"));
            Files.createDirectories(dir.resolve("fonts"));
            // This copies a font from a fixed system path, so the test needs DejaVu installed
            // there.
            Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), dir.resolve("fonts/DejaVuSans.ttf"));
            assertTrue(run(dir.resolve("example"), "--mode", "font"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
        // The metrics are written beside the font: DejaVuSans.ttf gives DejaVuSans.xml.
        assertTrue(read(dir.resolve("fonts/DejaVuSans.xml")).contains("<font-name>DejaVuSans</font-name>"));
    }

    @Test
    void unknownModeIsRefused() throws IOException {
        assertFalse(run(example(dir), "--mode", "nothing"));
        Process process = start("--inifile", dir.resolve("editor.ini").toString(), "--mode", "nothing");
        assertTrue(output(process).contains("Unkonwen mode"));
        // Only the low byte of the code is compared, since that is all a process exit status keeps
        // on POSIX systems.
        assertEquals(ExitCodes.ERROR_TRANSFORMATION_FAILED.value & 0xFF, process.exitValue());
    }

    @Test
    void programWithoutInifileExitsWithCode1() throws IOException {
        Process process = start("--mode", "auto");
        assertTrue(output(process).contains("Inifile not specified"));
        // This code is compared unmasked, so it must already fit in one byte.
        assertEquals(ExitCodes.ERROR_CONFIG_FILE_MISSING.value, process.exitValue());
    }

    @Test
    void logFileIsWrittenInModelLogPath() throws IOException {
        Files.createDirectories(example(dir).resolve("logs"));
        // The upper-case MODEL.LOG.* keys from the command line send the log into logs/ at INFO
        // level.
        Process process = start("--inifile", dir.resolve("editor.ini").toString(), "--basePath", dir.toString(),
                "--mode", "bypass", "--MODEL.LOG.PATH", dir.resolve("logs").toString(), "--MODEL.LOG.LEVEL", "INFO");
        output(process);
        assertTrue(read(dir.resolve("logs/Amo.EditoBlender.0.csv.log")).contains("generate BYPASS MODE"));
    }

    static Process start(String... args) throws IOException {
        return Blend.start(Main.class, args);
    }

    /**
     * All of stdout is read before waitFor, so a child that fills the pipe cannot block. The exit
     * value is only valid after waitFor, and an interrupt is rethrown as IOException.
     */
    static String output(Process process) throws IOException {
        String output = new String(process.getInputStream().readAllBytes());
        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        return output;
    }
}
