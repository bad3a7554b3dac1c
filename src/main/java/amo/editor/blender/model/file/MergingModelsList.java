/*
 * Builds the ordered list of XSLT model files for a run. init resolves the model directory from
 * the configuration. It then takes the single model named in the configuration, or else lists the
 * directory entries whose names match the regular expression, sorted by name. get wraps each file
 * in a new MergingModel that shares this list's configuration. setPattern reruns init once a
 * configuration is present.
 */
package amo.editor.blender.model.file;

import amo.editor.blender.config.CmdLineArgs;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MergingModelsList extends amo.editor.blender.model.MergingModelsList {

    public final static String ARG_PATTERN = "model.model-pattern";
    protected File[] modelFiles;
    protected File modelDir;

    @Override
    public MergingModel get(int index) {
        if (index >= 0 && index < size()) {
            // A new object is built on each call, and setConfig then merges that model's own ini
            // overrides into its copy of the configuration.
            MergingModel model = new MergingModel(modelFiles[index]);
            model.setConfig(config);
            return model;
        }
        return null;
    }

    @Override
    public boolean init() {

        File baseDir = config.getPath(CmdLineArgs.ARG_BASEPATH.arg);
        modelDir = config.getPath("savePath", baseDir, "xsl");
        // A pattern given in the configuration replaces the current one before the directory is
        // listed.
        if (config.getValue(ARG_PATTERN) != null) {
            _setPattern(config.getValue(ARG_PATTERN));
        }

        if (config.getValue(CmdLineArgs.ARG_MODELE.arg) != null) {
            String fileName = config.getValue(CmdLineArgs.ARG_MODELE.arg);
            // The extension check ignores case: "Report.XSL" is kept as is, while "report" becomes
            // "report.xsl". The named file is not checked for existence.
            if (!fileName.toUpperCase().endsWith(".XSL")) {
                fileName += ".xsl";
            }

            File model = new File(modelDir, fileName);
            modelFiles = new File[]{model};
        } else {
            // listFiles returns null when modelDir cannot be listed as a directory, and size then
            // reports 0.
            modelFiles = modelDir.listFiles(this.new ModelFileFilter(pattern));
            if (null != modelFiles) {
            Arrays.sort(modelFiles, new Comparator<File>() {

                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }

            });
            }
        }
        return true;


    }

    @Override
    public int size() {
        return modelFiles == null ? 0 : modelFiles.length;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        _setPattern(pattern);
        if (null != config) {
            init();
        }
    }

    protected void _setPattern(String pattern) {
        this.pattern = pattern;
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Model filter pattern: " + pattern);
    }
    /**
     * The default accepts names like "12.xsl" or "abc_12.xsl": an optional prefix ending in an
     * underscore, then digits, then ".xsl". String.matches tests the whole name.
     */
    protected String pattern = "^(?:.*?_)?\\d+\\.xsl$";

    class ModelFileFilter implements FileFilter {

        String _pattern;

        public ModelFileFilter() {
            this(pattern);
        }

        public ModelFileFilter(String _pattern) {
            this._pattern = _pattern;
        }

        @Override
        public boolean accept(File pathname) {
            return pathname.getName().matches(_pattern);
        }
    }

    class ModelSorter implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {

            return o1.getName().compareTo(o2.getName());
        }
    }
}
