package amo.editor.blender.encodedData;

/**
 * A file carried as encoded data, named and typed, to be handed to a mailer
 */
public abstract class File {

    protected String name;
    protected String mimeType;
    protected String data;

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getData() {
        return data;
    }

    public File setData(String data) {
        this.data = data;
        return this;
    }
}
