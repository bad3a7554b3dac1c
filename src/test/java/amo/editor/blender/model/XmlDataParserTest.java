/*
 * Checks XmlDataParser reading a data file. A plain amo-var is looked up by its name attribute. A
 * multiline var becomes rows whose values pair with the amo-head field names by position.
 */
package amo.editor.blender.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlDataParserTest {

    @Test
    void readsSimpleAndMultilineVars(@TempDir Path dir) throws IOException {
        Path data = Files.writeString(dir.resolve("data.xml"), "<amoroot>"
                + "<amo-var name=\"amo-model-id\">7</amo-var>"
                + "<amo-var name=\"it's\">quoted name</amo-var>"
                + "<amo-multiline-var name=\"items\">"
                + "<amo-head><amo-field name=\"label\"/><amo-field name=\"price\"/></amo-head>"
                + "<amo-row><amo-value>pen</amo-value><amo-value>2</amo-value></amo-row>"
                + "<amo-row><amo-value>ink</amo-value><amo-value>5</amo-value></amo-row>"
                + "</amo-multiline-var></amoroot>");
        XmlDataParser parser = new XmlDataParser(data.toFile());
        assertEquals("7", parser.extractVarData("amo-model-id"));
        // A name holding an apostrophe must still be found.
        assertEquals("quoted name", parser.extractVarData("it's"));
        // An absent variable yields null rather than an exception.
        assertNull(parser.extractVarData("missing"));
        // Each amo-row becomes a map from head field name to the value at the same position, for
        // example label to pen and price to 2.
        assertEquals(List.of(Map.of("label", "pen", "price", "2"), Map.of("label", "ink", "price", "5")),
                parser.extractVarData("items", 2));
    }
}
