/*
 * Checks how TransformerFactory picks a transformer for an XSL model. The xsl:output method
 * usually decides, and a --model.transformer class name in the configuration can name one instead.
 * A model that fits no transformer makes the factory throw InstantiationException. transform
 * returns false when the stylesheet aborts or produces nothing.
 */
package amo.editor.blender;

import static amo.editor.blender.Blend.example;
import static amo.editor.blender.Blend.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import amo.common.config.CmdLine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformerFactoryTest {

    @TempDir
    Path dir;

    /**
     * Builds a minimal XSLT 1.0 stylesheet. The optional output element goes before the single
     * template on "/".
     */
    static String xsl(String output, String template) {
        return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + output
                + "<xsl:template match=\"/\">" + template + "</xsl:template></xsl:stylesheet>";
    }

    /**
     * Parses args into a fresh CmdLine, writes the stylesheet to model.xsl and returns the class
     * of the transformer the factory builds for it.
     */
    Class transformerOf(String xsl, String... args) throws IOException, InstantiationException {
        CmdLine config = new CmdLine();
        config.parse(args);
        return TransformerFactory.newInstance(config).factory(write(dir.resolve("model.xsl"), xsl).toFile()).getClass();
    }

    @Test
    void modelGetsTheTransformerItsXslOrItsConfigurationNames() throws IOException, InstantiationException {
        example(dir);
        // The example's letter model is expected to give the FOP PDF transformer, and it is
        // checked with the example folder as basePath.
        assertEquals(PdfFopTransformer.class, transformerOf(Blend.read(dir.resolve("xsl/1__letter.xsl")), "--basePath", dir.toString()));
        assertEquals(HtmlTransformer.class, transformerOf(Blend.read(dir.resolve("xsl/2__page.xsl"))));
        assertEquals(PlainTextTransformer.class, transformerOf(xsl("<xsl:output method=\"text\"/>", "text")));
        assertEquals(XmlTextTransformer.class, transformerOf(xsl("<xsl:output method=\"xml\"/>", "<doc/>")));
        // With no output method, only the configured class name decides.
        assertEquals(Base64ImageHtmlTransformer.class, transformerOf(xsl("", "text"), "--model.transformer", Base64ImageHtmlTransformer.class.getName()));
    }

    @Test
    void modelThatNoTransformerFitsIsRefused() {
        // No output method and no configured class gives nothing to choose. A class that is not a
        // transformer is refused even when the XSL would fit one. Text that is not XML cannot be
        // read at all.
        assertThrows(InstantiationException.class, () -> transformerOf(xsl("", "text")));
        assertThrows(InstantiationException.class, () -> transformerOf(xsl("<xsl:output method=\"xml\"/>", "<doc/>"), "--model.transformer", "java.lang.String"));
        assertThrows(InstantiationException.class, () -> transformerOf("not xml"));
    }

    @Test
    void transformReportsFailedAndEmptyOutputs() throws IOException {
        File data = write(dir.resolve("data.xml"), "<amoroot/>").toFile();
        // xsl:message with terminate="yes" aborts the transformation.
        File failing = write(dir.resolve("failing.xsl"), xsl("", "<xsl:message terminate=\"yes\">stop</xsl:message>")).toFile();
        File empty = write(dir.resolve("empty.xsl"), xsl("<xsl:output method=\"text\"/>", "")).toFile();
        assertFalse(new XmlTextTransformer().transform(dir.resolve("out.xml").toFile(), failing, data));
        assertFalse(new PlainTextTransformer().transform(dir.resolve("out.txt").toFile(), empty, data));
    }
}
