package amo.editor.blender.encodedData.base64;

/**
 * A file whose data is base64 encoded
 */
public class File extends amo.editor.blender.encodedData.File {
}
