package amo.editor.blender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs the program on a temporary copy of the README's example
 */
final class Blend {

    private Blend() {
    }

    static Path example(Path dir) throws IOException {
        // This path is relative to the working directory.
        Path example = Path.of("example");
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk gives a directory before its contents, so each folder exists before its
            // files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Going through toString lets the target resolve against dir even when the two
                // paths use different file system providers.
                Path target = dir.resolve(example.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy fails on an existing target, so dir must start empty.
                    Files.copy(file, target);
                }
            }
        }
        return dir;
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * adds lines to the [PRODUCTION] section of editor.ini
     */
    static void configure(Path dir, String... lines) throws IOException {
        // APPEND keeps the example's ini and adds a new [PRODUCTION] section after it.
        Files.writeString(dir.resolve("editor.ini"), "\n[PRODUCTION]\n" + String.join("\n", lines) + "\n", StandardOpenOption.APPEND);
    }

    /**
     * Main as the program starts it : readParams, then transform
     */
    static boolean run(Path dir, String... args) throws IOException {
        // --inifile and --basePath come first, and the caller's arguments follow them.
        List<String> all = new ArrayList<>(List.of("--inifile", dir.resolve("editor.ini").toString(), "--basePath", dir.toString()));
        all.addAll(Arrays.asList(args));
        Main main = new Main();
        main.readParams(all.toArray(new String[0]));
        return main.transform();
    }

    /**
     * a program started as a process, from the test class path
     */
    static Process start(Class<?> program, String... args) throws IOException {
        // The child uses the same JVM and class path as the tests, so test and stub classes load.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), program.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read drain all output, so the child never blocks on
        // a second full pipe.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * @return the file's bytes as Latin-1 text, PDF included
     */
    static String read(Path file) throws IOException {
        // Latin-1 maps every byte to one char, so binary PDF content reads without decoding
        // errors.
        return Files.readString(file, StandardCharsets.ISO_8859_1);
    }
}
