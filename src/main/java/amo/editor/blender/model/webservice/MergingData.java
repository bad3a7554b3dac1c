package amo.editor.blender.model.webservice;

import java.io.File;

/**
 * A data file that carries the adapter of the model server it reports to
 */
public class MergingData extends amo.editor.blender.model.file.MergingData {

    protected WebServiceAdapter wsAdapter;

    /**
     * The adapter is stored as given, and the data file goes to the parent.
     */
    public MergingData(File xmlDataFile, WebServiceAdapter wsAdapter) {
        super(xmlDataFile);
        this.wsAdapter = wsAdapter;
    }

    public WebServiceAdapter getWsAdapter() {
        return wsAdapter;
    }
}
