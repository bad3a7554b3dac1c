package amo.editor.blender.model.file;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.MergingConfigurable;
import amo.editor.blender.model.MergingFactoryInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes models read from a folder and their data files lists
 */
public class MergingFactory implements MergingFactoryInterface {

    /**
     * Collection of the data consumers class names, in chain order
     */
    public static final String DATA_CONSUMERS_KEY = "model.data-consumers";

    @Override
    public amo.editor.blender.model.MergingModel newMergingModelInstance(AbstractConfig config) {
        MergingModel model = new MergingModel();
        model.setConfig(config);
        return model;
    }

    @Override
    public amo.editor.blender.model.MergingModelsList newMergingModelsListInstance(AbstractConfig config) {
        return configure(new MergingModelsList(), config);
    }

    /**
     * sets the factory before the configuration, as init() may use it
     */
    protected amo.editor.blender.model.MergingModelsList configure(amo.editor.blender.model.MergingModelsList list, AbstractConfig config) {
        list.setMergingFactory(this);
        list.setConfig(config);
        return list;
    }

    @Override
    public amo.editor.blender.model.MergingList newMergingListInstance(AbstractConfig config, amo.editor.blender.model.MergingModel model) {
        MergingList list = new MergingList();
        list.setConfig(config);
        amo.editor.blender.model.DataConsumers dataConsumers = newDataConsumers(config);
        if (null != dataConsumers) {
            list.setDataConsumers(dataConsumers);
        }
        list.setModel(model);
        return list;
    }

    /**
     * Makes the chain of data consumers named by the configuration
     *
     * @param config configuration holding the collection model.data-consumers[]
     * @return the first consumer of the chain, or null when none is named
     */
    protected amo.editor.blender.model.DataConsumers newDataConsumers(AbstractConfig config) {
        amo.editor.blender.model.DataConsumers first = null;
        amo.editor.blender.model.DataConsumers last = null;
        Iterator classNames = config.getAsIterator(DATA_CONSUMERS_KEY);
        while (classNames.hasNext()) {
            Object className = classNames.next();
            amo.editor.blender.model.DataConsumers consumer;
            try {
                consumer = (amo.editor.blender.model.DataConsumers) Class.forName(String.valueOf(className).trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Data consumer {0} could not be made : {1}", new Object[]{className, ex.toString()});
                continue;
            }
            if (consumer instanceof MergingConfigurable) {
                ((MergingConfigurable) consumer).setConfig(config);
            }
            if (null == first) {
                first = consumer;
            } else if (last instanceof ChainedDataConsumers) {
                ((ChainedDataConsumers) last).setFollowingDataConsumer(consumer);
            }
            last = consumer;
        }
        return first;
    }
}
