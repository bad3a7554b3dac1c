package amo.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.Transformer;
import amo.editor.blender.TransformerFactory;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *  a MergingModel define merging rules and transformation implementation 
 *  used to merge source data.
 */
public abstract class MergingModel implements MergingConfigurable {
    //blender specific

    protected Transformer transformer;

    /**
     * processor used as a transform between data source and target output
     */
    public Transformer getTransformer() {
        if (null == transformer) {
            try {                
                transformer = TransformerFactory.newInstance(config).factory(getXsltFile());  
            } catch (InstantiationException ex) {
                Logger.getLogger(MergingModel.class.getName()).log(Level.SEVERE, "Could not find transformer {0}", ex.getMessage());
            }
          
        }
        return transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    /**
     * sometimes map data from source to destination might be made by a static file  (like an Xsl File or any other file)
     * So we need to get the absolute path of this file
     */
    public abstract File getXsltFile();

    protected AbstractConfig config;


    @Override
    public AbstractConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(AbstractConfig config) {
        this.config = config;
        init();
    }

    public abstract boolean init();

    /**
     * Displayed name of this model  (linked to an id)
     */
    public abstract String getName();

    /**
     * Id of the model
     */
    public abstract String getId();

 
    
}
