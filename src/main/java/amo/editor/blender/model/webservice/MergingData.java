package amo.editor.blender.model.webservice;

import java.io.File;

/**
 * A data file that carries the adapter of the model server it reports to
 */
public class MergingData extends amo.editor.blender.model.file.MergingData {

    protected WebServiceAdapter wsAdpater;

    public MergingData(File xmlDataFile, WebServiceAdapter wsAdpater) {
        super(xmlDataFile);
        this.wsAdpater = wsAdpater;
    }

    public WebServiceAdapter getWsAdpater() {
        return wsAdpater;
    }
}
