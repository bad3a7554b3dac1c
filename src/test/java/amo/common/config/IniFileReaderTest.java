/*
 * Tests IniFileReader on temporary INI files: parent sections named after a colon, collection
 * keys, quoting and comments, sections naming each other as parent, values that override a
 * section, and a missing file.
 */
package amo.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileReaderTest {

    @TempDir
    Path dir;

    @Test
    void sectionMergesItsParentsAndReadsCollectionsQuotesAndComments() throws IOException {
        // C inherits B, which inherits A, and C comes first in the file, so a parent is found
        // wherever it sits.
        Path ini = Files.writeString(dir.resolve("editor.ini"), String.join("\n",
                "; a comment",
                "[C : B]",
                "third = from c",
                "[A]",
                "first = from a",
                "second = from a",
                "third = from a",
                "[B : A]",
                "second = from b",
                "third = from b",
                "title = \"semi;colon\" ; a comment after a quoted value",
                "list[] = first",
                "list[] = second",
                "named[one] = first",
                "named[two] = second",
                "mail.from = sender",
                "mail.to = receiver",
                "; skipped = value",
                ""));
        IniFileReader reader = new IniFileReader();
        // The section is asked for in lower case while the file writes [C].
        reader.parseFile(ini.toFile(), "c");
        assertEquals("from a", reader.getValue("first"));
        assertEquals("from b", reader.getValue("second"));
        // Each key takes the value of the most derived section that sets it: third from C, second
        // from B, first from A.
        assertEquals("from c", reader.getValue("third"));
        // A semicolon inside double quotes stays in the value, while the comment after the closing
        // quote is dropped.
        assertEquals("semi;colon", reader.getValue("title"));
        // A line starting with a semicolon is a comment, so its key is never set.
        assertNull(reader.getValue("skipped"));
        // list[] lines append in file order, and named[one], named[two] give their values in the
        // same order.
        assertEquals(List.of("first", "second"), values(reader.getAsIterator("list")));
        assertEquals(List.of("first", "second"), values(reader.getAsIterator("named")));
        // The dotted keys mail.from and mail.to read as the collection mail; they are compared as
        // a set, as their order is not asserted.
        assertEquals(Set.of("sender", "receiver"), Set.copyOf(values(reader.getAsIterator("mail"))));
    }

    static List<Object> values(Iterator iterator) {
        List<Object> list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    @Test
    void sectionsNamingEachOtherAsParentAreRead() throws IOException {
        // A and B name each other as parent; the preemptive timeout fails the test instead of
        // letting a looping parse hang it.
        Path ini = Files.writeString(dir.resolve("editor.ini"), "[A : B]\nfirst = a\n[B : A]\nsecond = b\n");
        IniFileReader reader = new IniFileReader();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> reader.parseFile(ini.toFile(), "a"));
        assertEquals("a", reader.getValue("first"));
        assertEquals("b", reader.getValue("second"));
    }

    @Test
    void argumentsAppendedBeforeParsingStillOverrideTheSection() throws IOException {
        Path ini = Files.writeString(dir.resolve("editor.ini"), "[PRODUCTION]\nmode = auto\noutputPath = ini\n");
        IniFileReader reader = new IniFileReader();
        // A value appended once before parsing keeps priority over the section, so mode stays
        // to-fo.
        reader.appendOnceWriteValues(new HashMap<>(Map.of("mode", "to-fo")));
        reader.parseFile(ini.toFile(), "production");
        // concat with true overrides outputPath taken from the section but not mode, which was
        // written once before.
        reader.concat(new HashMap<>(Map.of("mode", "xsl", "outputPath", "host")), true);
        assertEquals("to-fo", reader.getValue("MODE"));
        assertEquals("host", reader.getValue("OUTPUTPATH"));
    }

    @Test
    void missingFileIsNotParsed() {
        // The path is given as a String, and a missing file gives false.
        assertFalse(new IniFileReader().parseFile(dir.resolve("missing.ini").toString()));
    }
}
