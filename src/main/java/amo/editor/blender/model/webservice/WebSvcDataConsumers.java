/*
 * Reports finished merges back to the web service by calling its setMergeDone operation with the
 * model id, the data id and, when known, the output file name. It then passes the outcome along an
 * optional chain of further consumers. A false isConsumed skips the remote call, but the chained
 * consumer is still called and receives false. The list variant makes no remote call and only
 * forwards to a next consumer that implements ListConsumers. The adapter is created lazily from
 * config on the first getWsAdapter call, so setConfig must come first.
 */
package amo.editor.blender.model.webservice;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingConfigurable;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axis.AxisFault;

public class WebSvcDataConsumers implements DataConsumers, ListConsumers, ChainedDataConsumers, MergingConfigurable {

    protected WebServiceAdapter wsAdapter;
    protected amo.editor.blender.model.DataConsumers followingDataConsumer;
    protected AbstractConfig config;

    /**
     * Returns false without contacting the service when the data is not consumed. Success only
     * means invoke raised no AxisFault; the reply is just logged. Other exceptions pass up to the
     * caller's catch.
     */
    protected boolean _setMergeDone(WebServiceAdapter adapter, amo.editor.blender.model.MergingData data, boolean isConsumed) {
        if (!isConsumed) {
            return false;
        }
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Appel du web service avec les element suivant");
        Logger.getLogger(getClass().getName()).log(Level.FINE, "fichier de données : " + data.getXmlFile().getAbsolutePath());
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Id de la donnée : " + data.getId());
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Id du modèle : " + data.getModelId());

        Object soapResult = null;

        // Positional arguments: model id first, then data id.
        Object[] args = {
            data.getModelId(), data.getId(),};
        try {
            soapResult = adapter.invoke("setMergeDone", args);
            if (null != soapResult) {

                Logger.getLogger(MergingData.class.getName()).log(Level.FINER, soapResult.toString());
            }
            return true;
        } catch (AxisFault ex) {
            Logger.getLogger(MergingData.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            if (null == soapResult) {
                Logger.getLogger(MergingData.class.getName()).log(Level.FINE, "No data returns by soap request");
            } else {
                Logger.getLogger(MergingData.class.getName()).log(Level.FINE, soapResult.toString());
            }
            return false;
        }

    }

    public boolean setConsumed(MergingData data, boolean isConsumed) {
        // Uses the adapter carried by the data when there is one, otherwise the shared one built
        // lazily.
        WebServiceAdapter adapter = (null != data.getWsAdapter()) ? data.getWsAdapter() : getWsAdapter();
        try {
            return _setMergeDone(adapter, data, isConsumed);
        } catch (Exception ex) {

            Logger.getLogger(WebSvcDataConsumers.class.getName()).log(Level.SEVERE, "An exception occured during processing data consumption : {0}", ex.getMessage());
            return false;
        }

    }

    protected boolean _setMergeDone(WebServiceAdapter adapter, amo.editor.blender.model.MergingData data, File outputFile, boolean isConsumed) {
        if (!isConsumed) {
            return false;
        }
        // With no output file, the call falls back to the two-argument form, so no file name is
        // sent.
        if (null == outputFile) {
            return _setMergeDone(adapter, data, isConsumed);
        }
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Appel du web service avec les element suivant");
        Logger.getLogger(getClass().getName()).log(Level.FINE, "fichier de données : " + data.getXmlFile().getAbsolutePath());
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Id de la donnée : " + data.getId());
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Id du modèle : " + data.getModelId());
        Logger.getLogger(getClass().getName()).log(Level.FINE, " Nom du fichier de sortie : " + outputFile.getName());
        Object soapResult = null;

        Object[] args = {
            data.getModelId(), data.getId(), outputFile.getName()
        };

        try {
            soapResult = adapter.invoke("setMergeDone", args);
            if (null != soapResult) {

                Logger.getLogger(MergingData.class.getName()).log(Level.FINER, soapResult.toString());
            }
            return true;
        } catch (AxisFault ex) {
            Logger.getLogger(MergingData.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            if (null == soapResult) {
                Logger.getLogger(MergingData.class.getName()).log(Level.FINE, "No data returns by soap request");
            } else {
                Logger.getLogger(MergingData.class.getName()).log(Level.FINE, soapResult.toString());
            }
            return false;
        }
    }

    public boolean setConsumed(amo.editor.blender.model.MergingData data, File outputFile, boolean isConsumed) {
        try {
            // The &= keeps the result false once anything has failed; an exception also forces
            // false.
            isConsumed &= _setMergeDone(getWsAdapter(), data, outputFile, isConsumed);
        } catch (Exception ex) {

            Logger.getLogger(WebSvcDataConsumers.class.getName()).log(Level.SEVERE, "An exception occured during processing data consumption : {0}", ex.getMessage());
            isConsumed = false;
        }

        // With no chain, the result is just the web service outcome.
        if (null == followingDataConsumer) {
            Logger.getLogger(getClass().getName()).log(Level.FINER, "Pas de consommateur pour MergingData");
            return isConsumed;
        }
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Appel du consommateur chainé pour MergingData");
        // The next consumer sees the current result and can react to a failure here; its return
        // value is ANDed in. For example, the service succeeds (true) and the next consumer
        // returns false, so the result is false.
        isConsumed &= followingDataConsumer.setConsumed(data, outputFile, isConsumed);
        return isConsumed;
    }

    public boolean setConsumed(amo.editor.blender.model.MergingList list, File outputFolder, boolean isConsumed) {
        if (null == followingDataConsumer) {
            Logger.getLogger(getClass().getName()).log(Level.FINER, "Pas de consommateur chainé pour MergingList");
            return isConsumed;
        }
        // Only a ListConsumers gets the list; otherwise isConsumed is returned unchanged.
        if (followingDataConsumer instanceof ListConsumers) {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Appel du consomateur chainé de List");
            isConsumed &= ((ListConsumers) followingDataConsumer).setConsumed(list, outputFolder, isConsumed);
        }
        Logger.getLogger(getClass().getName()).log(Level.FINER, "Le consommateur chainé n'implemente pas ListConsumers");
        return isConsumed;
    }

    /**
     * Built once from the config present at that moment. A later setConfig does not reach this
     * adapter, and config must already be set because the adapter's init reads it.
     */
    public WebServiceAdapter getWsAdapter() {
        if (null == wsAdapter) {
            wsAdapter = new WebServiceAdapter();
            wsAdapter.setConfig(this.getConfig());
        }
        return wsAdapter;
    }

    public void setWsAdapter(WebServiceAdapter wsAdapter) {
        this.wsAdapter = wsAdapter;
    }

    public amo.editor.blender.model.DataConsumers getFollowingDataConsumer() {
        return followingDataConsumer;
    }

    public void setFollowingDataConsumer(amo.editor.blender.model.DataConsumers followingDataConsumer) {
        this.followingDataConsumer = followingDataConsumer;
    }

    public AbstractConfig getConfig() {
        return config;
    }

    public void setConfig(AbstractConfig config) {
        this.config = config;
    }
}
