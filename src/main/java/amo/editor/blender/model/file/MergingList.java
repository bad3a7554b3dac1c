package amo.editor.blender.model.file;

import amo.common.config.AbstractConfig;
import amo.editor.blender.config.CmdLineArgs;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File based merging list: data files come from a directory scan (init) or from one given file
 * (setSingleList). get() hands back one shared MergingData instance.
 */
public class MergingList extends amo.editor.blender.model.MergingList {

    /**
     * A sub directory of the model file, when not defined by the configuration,
     * containing xml data files.
     */
    public static final String DEFAULT_FOLDER = "xml";
    
    /**
     * A sub directory of the model file, when not defined by the configuration,
     * containing image ressources files.
     */
    public static final String DEFAULT_IMAGES_FOLDER = "ressources";

    /**
     * List of xml data files to process.
     */
    protected File[] dataFiles;
    /**
     * The directory containing the xml data files.
     */
    protected File dataDir;
    protected File[] ressourcesPaths;
    /**
     * The default matching pattern for a model id used in dataFile.
     */
    protected String defaultModelPattern = "\\d+";
    /**
     * The default matching pattern for an id used in dataFile.
     */
    protected String defaultDataPattern = "\\d+";
    /**
     * Base Pattern used to filter a file name. May contain a modelId.
     */
    protected String fileNamePattern = null;

    /**
     * Gets the pattern used to filter file names. When {@link #fileNamePattern}
     * is null, a default pattern is build. It uses {@link #defaultModelPattern}
     * , {@link #modelId}, {@link #defaultDataPattern}
     * and {@link #getDefaultPrefixPattern()} value at the time of the call.
     *
     * @return a not null pattern with at least one unconditional parenthesis
     *         group.
     * @see #defaultModelPattern
     * @see #modelId
     * @see #defaultDataPattern
     */
    protected String _getFileNamePattern() {
        if (null != fileNamePattern) {
            return fileNamePattern;
        }
        // Example with the default fields and no model id: "^.*?_(\d+)_+(\d+)?\.xml$". It accepts
        // "a_12_3.xml" and also "a_12_.xml", because the data id group is optional. Only group 1
        // is always present.
        return "^" + getDefaultPrefixPattern() + "("
                + (getModelId() != null ? getModelId() : getDefaultModelPattern())
                + ")_+(" + getDefaultDataPattern()
                + ")?\\.xml$";
    }
    /**
     * The pattern used to build the default file name pattern to identify
     * models on an prefix. use ".*?_" to found the prefix used as exemple on
     * default file name pattern.
     */
    protected String defaultPrefixPattern = ".*?_";

    /**
     * Gets the pattern used to define the possible model id used as a
     * prefix. use ".*?_" to found the prefix used as exemple on default file
     * name pattern.
     *
     * @return
     * @see #defaultPrefixPattern
     */
    public String getDefaultPrefixPattern() {
        return defaultPrefixPattern;
    }

    /**
     * Sets the pattern used to identify models on an prefix. use ".*?_" to found
     * the prefix used as exemple on default file name pattern.
     *
     * @param defaultPrefixPattern
     * @see #defaultPrefixPattern
     */
    public void setDefaultPrefixPattern(String defaultPrefixPattern) {
        this.defaultPrefixPattern = defaultPrefixPattern;
    }

    /**
     * Gets the pattern used to match the model id.
     *
     * @return
     */
    public String getDefaultModelPattern() {
        return defaultModelPattern;
    }

    /**
     * Sets the pattern used to match the model id.
     *
     * @param defaultModelPattern a not null pattern matching the model id part.
     */
    public void setDefaultModelPattern(String defaultModelPattern) {
        this.defaultModelPattern = defaultModelPattern;
    }

    /**
     * Gets the pattern used to match the data id.
     *
     * @return
     */
    public String getDefaultDataPattern() {
        return defaultDataPattern;
    }

    /**
     * Sets the pattern used to match the data id.
     *
     * @param defaultDataPattern a not null pattern matching the data id part.
     */
    public void setDefaultDataPattern(String defaultDataPattern) {
        this.defaultDataPattern = defaultDataPattern;
    }

    /**
     * Gets the pattern used to match the file name when this pattern has been
     * set. This pattern may be null.
     *
     * @return may be null
     */
    public String getFileNamePattern() {
        return fileNamePattern;
    }

    /**
     * Sets the pattern used to match the file name. The parenthesis part will
     * define the part wich identify the data id.
     *
     * @param fileNamePattern the pattern to set may be null
     */
    public void setFileNamePattern(String fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }

    protected DataConsumers _dataConsumers = new EmptyDataConsumers();

    @Override
    public DataConsumers getDataConsumers() {
        return _dataConsumers;
    }

    /**
     * set the strategie to apply for consumming data.
     *
     * @param dataConsumers the strategy to use.
     *
     */
    @Override
    public void setDataConsumers(amo.editor.blender.model.DataConsumers dataConsumers) {
        // _dataConsumers must always be of the file DataConsumers type so that init can call
        // setRessourcesBasePaths. Any other consumer is therefore chained behind an
        // EmptyChainedDataConsumers.
        if (dataConsumers instanceof DataConsumers) {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "le data consumers du ModelList herite File.DataConsumers");
            _dataConsumers = (DataConsumers) dataConsumers;
        } else {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "le data consumers du ModelList n'herite PAS de File.DataConsumers");
            _dataConsumers = new EmptyChainedDataConsumers();
            Logger.getLogger(getClass().getName()).log(Level.FINE, "On utilise un EmptyChainedDataConsumers ");
            ((EmptyChainedDataConsumers) _dataConsumers).setFollowingDataConsumer(dataConsumers);
            Logger.getLogger(getClass().getName()).log(Level.FINE, "chainé avec le consomateur fourni");
        }
    }

    /**
     * Replaces any scanned list with exactly this file. init(false) skips the directory scan but
     * still sets the ressources paths. The config is assigned before init because init reads it.
     */
    public void setSingleList(File datafile, AbstractConfig config) {
        dataFiles = new File[1];
        dataFiles[0] = datafile;
        this.config = config;
        init(false);
    }

    @Override
    public boolean init() {
        return init(true);
    }

    /**
     * Any exception, including a null config, is logged and reported as false rather than thrown.
     */
    public boolean init(boolean readDirectory) {
        try {
            File baseDir = config.getPath(CmdLineArgs.ARG_BASEPATH.arg,new File("."),".");
            if (readDirectory) {
                dataDir = config.getPath("dataPath", baseDir, DEFAULT_FOLDER);
                // listFiles returns null when dataDir is not a readable directory. size() then
                // reports 0. The filter reads the file name pattern once, here.
                dataFiles = dataDir.listFiles(this.new DataFileFilter());
                if(null != dataFiles){
                // Sorting by name makes the processing order repeatable. String.compareTo is case
                // sensitive, so "B.xml" sorts before "a.xml".
                Arrays.sort(dataFiles, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }

                });
                }
            }

            // Set even when readDirectory is false, so the consumers get ressource paths in both
            // modes.
            ressourcesPaths = new File[]{config.getPath(CmdLineArgs.ARG_IMAGESPATH.arg, baseDir, DEFAULT_IMAGES_FOLDER)};
            _dataConsumers.setRessourcesBasePaths(ressourcesPaths);

            return true;
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Erreur : " + e.getMessage());
            return false;
        }
    }
    /**
     * One instance is reused: every get() overwrites it. An object returned earlier changes on the
     * next call, so callers must not keep it.
     */
    protected MergingData mergingData = new MergingData(null);

    @Override
    public MergingData get(int index) {
        if (index >= 0 && index < size()) {
            mergingData.setXmlDataFile( dataFiles[index]);
            // Cleared so that an id from the previously returned file does not carry over.
            mergingData.setId(null);
            mergingData.setModelId(getModelId());
            return mergingData;
        }
        return null;
    }

    @Override
    public int size() {
        return dataFiles == null ? 0 : dataFiles.length;
    }
    
    public String getDataFileFilterPattern(){
        return this.new DataFileFilter().getPattern();
    }
    
    protected class DataFileFilter implements FileFilter{
        /**
         * Evaluated when the filter is created. Later changes to the pattern fields do not affect
         * an existing filter.
         */
        String fileNamePattern =_getFileNamePattern();

        @Override
        public boolean accept(File pathname) {
            // String.matches needs the whole name to match, not just a part of it.
            return pathname.getName().matches(fileNamePattern);
        }
        
        public String  getPattern(){
            return fileNamePattern;
        }
        
    }
    
    /**
     * A new filter per call, so the check always uses the current pattern settings.
     */
    public boolean isAcceptedFile(File checkedFile){
        return (new DataFileFilter()).accept(checkedFile);
    }
}
