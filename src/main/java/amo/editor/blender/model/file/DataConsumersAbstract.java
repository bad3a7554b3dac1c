/*
 * Base for consumers of file-backed data: it routes generic data to the file-typed setConsumed
 * overload and stores the two path arrays that subclasses read, both starting empty.
 */
package amo.editor.blender.model.file;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for file format data consumers
 */
public abstract class DataConsumersAbstract implements DataConsumers  {

    @Override
    public boolean setConsumed(amo.editor.blender.model.MergingData data, File output, boolean isConsumed) {
        // Only file-package MergingData reaches the subclass overload; any exception it throws is
        // logged and reported as not consumed.
        if (data instanceof MergingData) {
            try {
                 return setConsumed((MergingData) data ,output, isConsumed);
            } catch (Exception ex) {
                Logger.getLogger(DataConsumersAbstract.class.getName()).log(Level.SEVERE, "An exception occured during processing data consumption : {0}", ex.getMessage());
                return false;
            }
            
        }
        // Other data types leave the incoming flag unchanged.
        return isConsumed;
    }
    
    /**
     * Fixed ressources paths that are related to each data source
     */
    protected File[] _fixedRessourcesPath = new File[0];
      /**
       * Base directories under which each data item's id names its own resource.
       */
      protected File[] _identifiedRessourcesBasePath = new File[0];
    /**
     * Get conposed path for each fixed ressource
     */
    @Override
    public File[] getFixedRessourcesPaths() {
        return _fixedRessourcesPath;
    }

    @Override
    public void setFixedRessourcesPaths(File[] path) {
        _fixedRessourcesPath = path;
    }

   

    @Override
    public File[] getIdentifiedRessourcesBasePaths() {
        return _identifiedRessourcesBasePath;
    }
    @Override
    public void setRessourcesBasePaths(File[] path) {    
        _identifiedRessourcesBasePath = path;
    }
}
