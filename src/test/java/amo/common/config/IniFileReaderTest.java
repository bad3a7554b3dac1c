package amo.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileReaderTest {

    @TempDir
    Path dir;

    @Test
    void sectionMergesItsParentsAndReadsCollectionsQuotesAndComments() throws IOException {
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
                "; skipped = value",
                ""));
        IniFileReader reader = new IniFileReader();
        reader.parseFile(ini.toFile(), "c");
        assertEquals("from a", reader.getValue("first"));
        assertEquals("from b", reader.getValue("second"));
        assertEquals("from c", reader.getValue("third"));
        assertEquals("semi;colon", reader.getValue("title"));
        assertNull(reader.getValue("skipped"));
        List<Object> list = new ArrayList<>();
        for (Iterator values = reader.getAsIterator("list"); values.hasNext();) {
            list.add(values.next());
        }
        assertEquals(List.of("first", "second"), list);
    }

    @Test
    void missingFileIsNotParsed() {
        assertFalse(new IniFileReader().parseFile(dir.resolve("missing.ini").toString()));
    }
}
