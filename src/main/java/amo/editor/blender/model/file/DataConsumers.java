package amo.editor.blender.model.file;

import java.io.File;

public interface DataConsumers extends amo.editor.blender.model.DataConsumers{

    /**
     * @see amo.editor.blender.model.DataConsumers#setConsumed(amo.editor.blender.model.MergingData, java.io.File, boolean)
     */    
    public boolean setConsumed(MergingData  data, File output, boolean isConsumed);

    /**
     * Fixed ressources paths that are related to each data source
     */
    public File[] getFixedRessourcesPaths();
    public void setFixedRessourcesPaths(File[] path);

      /**
     * Base paths of the ressources identified by the id of each data source
     */
    public File[] getIdentifiedRessourcesBasePaths() ;
    public void setRessourcesBasePaths(File[] path) ;
    
}
