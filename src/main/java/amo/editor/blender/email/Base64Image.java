package amo.editor.blender.email;

/**
 * An inline image of an e-mail, its data base64 encoded
 */
public class Base64Image extends amo.editor.blender.encodedData.base64.File {

    public String getImagedata() {
        return getData();
    }

    public Base64Image setImagedata(String imagedata) {
        setData(imagedata);
        return this;
    }
}
