/*
 * Builds, in a temporary folder, e-mail models from one XSL with a conf.ini naming their
 * transformer, plus data files holding a logo image and an attached PDF. It then runs the program
 * or calls the transformers' static helpers. It checks that the logo becomes a cid: reference or a
 * base64 data: URL while a .bak keeps the base-URL form, that the page title lands in the data
 * file as its subject, and what a mailer is handed as images and files.
 */
package amo.editor.blender;

import static amo.editor.blender.Blend.read;
import static amo.editor.blender.Blend.run;
import static amo.editor.blender.Blend.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amo.common.config.CmdLine;
import amo.editor.blender.email.Base64Image;
import amo.editor.blender.encodedData.File;
import amo.editor.blender.model.XmlDataParser;
import amo.editor.blender.model.file.MergingData;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTML e-mails : models whose conf names an e-mail transformer, data with an
 * image and an attached file
 */
class EmailTest {

    // pages name their DTD, and the title comes after more than 2 KB of style
    static final String MAIL_XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"xml\" doctype-system=\"xhtml1-strict.dtd\"/><xsl:template match=\"/amoroot\">"
            + "<html><head><style>" + "p { margin: 0 }\n".repeat(150) + "</style><title>Invoice &amp; R&#233;sum&#233;</title></head><body>"
            + "<img src=\"{amo-var[@name='amo-base-path']}{amo-var[@name='logo']}\"/></body></html>"
            + "</xsl:template></xsl:stylesheet>";

    @TempDir
    Path dir;
    /**
     * Bytes of the PNG written before each test, compared with the decoded base64 parts.
     */
    byte[] logo;

    @BeforeEach
    void images() throws IOException {
        // A real PNG is written, so the image part holds valid image bytes.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", Files.createDirectories(dir.resolve("res")).resolve("logo.png").toFile());
        logo = Files.readAllBytes(dir.resolve("res/logo.png"));
        // Attached file named by the invoice var plus its item, pdf.
        write(dir.resolve("res/invoice.pdf"), "%PDF attached");
    }

    /**
     * Writes xml/data_<model>_<id>.xml, where a comment precedes the root. With resources, it
     * names the base path, a base URL, the logo image and the invoice.
     */
    Path data(String model, String id, boolean withResources) throws IOException {
        return write(dir.resolve("xml/data_" + model + "_" + id + ".xml"), "<!-- exported --><amoroot><amo-var name=\"amo-data-id\">" + id + "</amo-var>"
                + (withResources ? "<amo-var name=\"amo-base-path\">" + dir.resolve("res") + "</amo-var>"
                        + "<amo-var name=\"amo-base-url\">http://example.org/res/</amo-var>"
                        + "<amo-var name=\"logo\" data-type=\"image\">logo.png</amo-var>"
                        + "<amo-var name=\"invoice\" data-type=\"image\" item=\"pdf\">invoice</amo-var>" : "")
                + "</amoroot>");
    }

    /**
     * Each model is the shared XSL plus a conf.ini whose model.transformer names the given class,
     * read in mode auto.
     */
    void model(String model, Class<? extends Transformer> transformer) throws IOException {
        write(dir.resolve("xsl/" + model + ".xsl"), MAIL_XSL);
        write(dir.resolve("xsl/" + model + ".conf.ini"), "model.transformer = " + transformer.getName() + "\n");
    }

    @Test
    void modeAutoMakesEmailsWithInlineOrBase64ImagesAndTheirSubject() throws IOException {
        model("mail_1", InlineImageEmailTransformer.class);
        model("mail_2", Base64ImageHtmlTransformer.class);
        Path inline = data("mail_1", "001", true);
        // Data 002 carries no resources, yet its page must still be made with its title.
        data("mail_1", "002", false);
        data("mail_2", "001", true);
        // PrepEmailDataConsumers is the only consumer of the chain.
        write(dir.resolve("editor.ini"), "[PRODUCTION]\nmodel.data-consumers[] = amo.editor.blender.model.file.PrepEmailDataConsumers\n");
        run(dir);
        // The inline transformer points the img at a cid: part named by the file, while the .bak
        // copy holds the base-URL link.
        assertTrue(read(dir.resolve("output/data_mail_1_001.html")).contains("src=\"cid:logo.png\""));
        assertTrue(read(dir.resolve("output/data_mail_1_001.html.bak")).contains("src=\"http://example.org/res/logo.png\""));
        assertTrue(read(dir.resolve("output/data_mail_1_002.html")).contains("<title>"));
        assertTrue(read(dir.resolve("output/data_mail_2_001.html")).contains("src=\"data:image/png;base64,"));
        assertTrue(read(dir.resolve("output/data_mail_2_001.html.bak")).contains("src=\"http://example.org/res/logo.png\""));
        // The subject is read from the data file: the title, found past more than 2 KB of style,
        // with its entity and character references decoded.
        assertEquals("Invoice & Résumé", new XmlDataParser(inline.toFile()).extractVarData("amo-message-subject"));
    }

    @Test
    void mailerGetsTheImagesAndAttachedFilesOfAData() throws IOException {
        MergingData data = new MergingData(data("mail_1", "001", true).toFile());
        // An empty CmdLine is passed, so the image path comes from the data's amo-base-path.
        HashMap<String, File> images = InlineImageEmailTransformer.getMultipartInlineImages(data, new CmdLine());
        // Images are keyed by file name, and their data is the base64 of the file bytes.
        assertEquals(Base64.getEncoder().encodeToString(logo), images.get("logo.png").getData());
        assertEquals("image/png", images.get("logo.png").getMimeType());
        HashMap<String, File> files = InlineImageEmailTransformer.getMultipartFiles(data, new CmdLine());
        assertEquals(Base64.getEncoder().encodeToString("%PDF attached".getBytes()), files.get("invoice.pdf").getData());
        Files.delete(dir.resolve("res/invoice.pdf"));
        // Once the attached file is gone, the helper throws FileNotFoundException instead of
        // skipping it.
        assertThrows(FileNotFoundException.class, () -> InlineImageEmailTransformer.getMultipartFiles(data, new CmdLine()));
    }

    @Test
    void externalDtdOfADataFileIsNotLoaded() throws IOException {
        model("mail_1", InlineImageEmailTransformer.class);
        Path data = data("mail_1", "001", true);
        // Adds a DOCTYPE naming a DTD that does not exist; the run must still make the page and
        // write the subject into the data file.
        Files.writeString(data, Files.readString(data).replace("<amoroot>", "<!DOCTYPE amoroot SYSTEM \"amoroot.dtd\"><amoroot>"));
        write(dir.resolve("editor.ini"), "[PRODUCTION]\nmodel.data-consumers[] = amo.editor.blender.model.file.PrepEmailDataConsumers\n");
        run(dir);
        assertTrue(read(dir.resolve("output/data_mail_1_001.html")).contains("src=\"cid:logo.png\""));
        assertTrue(read(data).contains("amo-message-subject"));
    }

    @Test
    void mailerGetsTheBase64ImagesOfAPageAsCidParts() throws IOException {
        model("mail_2", Base64ImageHtmlTransformer.class);
        data("mail_2", "001", true);
        // An empty [PRODUCTION] section names no data consumers, so only the merge runs.
        write(dir.resolve("editor.ini"), "[PRODUCTION]\n");
        run(dir);
        // Turns the single data: image of the merged page into a Base64Image part and writes the
        // page, now with a cid: reference, to out.html.
        HashMap<String, Base64Image> images = Base64ImageHtmlTransformer.urlEncodedImgToMultipartInlineImg(dir.resolve("output/data_mail_2_001.html").toFile(), dir.resolve("out.html").toFile());
        assertEquals(1, images.size());
        Base64Image image = images.values().iterator().next();
        // Decoded with the MIME decoder, the part's data gives back the logo's bytes exactly.
        assertArrayEquals(logo, Base64.getMimeDecoder().decode(image.getImagedata()));
        // The cid: reference uses the name of the returned part.
        assertTrue(read(dir.resolve("out.html")).contains("src=\"cid:" + image.getName() + "\""));
    }
}
