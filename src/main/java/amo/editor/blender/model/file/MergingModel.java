/*
 * Wraps one XSLT model file. Setting the file derives an id and a name from its file name. When a
 * sibling "<base>.conf.ini" file exists, it is parsed and merged into the configuration. The
 * parsed ini stays in modelSpecifiqueConf, so each later setConfig call layers it again over the
 * configuration it receives. init only supplies a default model path from the configuration when
 * no file has been set.
 */
package amo.editor.blender.model.file;

import amo.common.config.AbstractConfig;
import amo.common.config.IniFileReader;
import amo.editor.blender.config.CmdLineArgs;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MergingModel extends amo.editor.blender.model.MergingModel {

    protected File model;
    protected IniFileReader modelSpecifiqueConf;
    protected String name;
    protected String id;

    public MergingModel() {
        this((File) null);
    }

    public MergingModel(File model) {
        _setXsltFile(model);
    }

    @Override
    public File getXsltFile() {
        return model;
    }

    private void _setXsltFile(File model) {
        // Cleared first so a model without its own ini does not keep overrides read for a
        // previously set file.
        modelSpecifiqueConf = null;
        this.model = model;
        if (null == model) {
            return;
        }
        extractNameAndId();

        // The ini name replaces the last extension: "12__invoice.xsl" looks for
        // "12__invoice.conf.ini" in the same directory. A name with no dot makes lastIndexOf
        // return -1, and substring then throws.
        File modelConfPath = new File(model.getParentFile(), model.getName().substring(0, model.getName().lastIndexOf(".")) + ".conf.ini");
        if (!modelConfPath.exists()) {
            return;
        }
        if (!modelConfPath.isFile()) {
            return;
        }
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Find a specific configuration file for the current model");
        modelSpecifiqueConf = new IniFileReader();
        if (!modelSpecifiqueConf.parseFile(modelConfPath)) {
            return;
        }
        // Applies the new overrides to whatever configuration is held at this moment.
        config = _mergeSpecifiqueConf(config);
    }

    /**
     * With no model ini, the configuration passes through unchanged. With no base configuration, a
     * clone of the ini reader is used on its own. Otherwise the ini's default section is
     * concatenated onto a clone of the configuration.
     */
    protected AbstractConfig _mergeSpecifiqueConf(AbstractConfig config) {
        if(null== modelSpecifiqueConf){
            return config;
        }
        if (null == config) {
            return modelSpecifiqueConf.clone();
        }
        config = config.clone();
        HashMap<String, String> values = modelSpecifiqueConf.getSection(IniFileReader.DEFAULT_SECTION_NAME);
        config.concat(values,true);
        return config;

    }

    @Override
    public void setConfig(AbstractConfig config) {
        super.setConfig(_mergeSpecifiqueConf(config));
    }

    public void setXsltFile(File model) {
        _setXsltFile(model);
    }

    @Override
    public boolean init() {
        // if xsltFile not provide create one on default path.
        if (null == model) {
            // Without a configuration the default path cannot be resolved, so init reports
            // failure.
            if (null == config) {
                return false;
            }
            File baseDir = config.getPath(CmdLineArgs.ARG_BASEPATH.arg,new File("."),".");
            File saveDir = config.getPath("savePath", baseDir, "xsl");
            // find the base name
            File xsltBasenamePath = config.getPath(CmdLineArgs.ARG_MODELE.arg, saveDir, "modele");
            // The model setting is treated as a base name, and ".xsl" is appended to its absolute
            // path.
            _setXsltFile(new File(xsltBasenamePath.getAbsolutePath() + ".xsl"));

        }
        return true;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Extracts id and name from a file name like "[__tmp__]id__name.xsl";
     * otherwise both are set to the base name.
     */
    private void extractNameAndId() {

        String fileName = model.getName();
        // Example: "__tmp__42__invoice.xsl" gives id "42" and name "invoice". "42__.xsl" leaves
        // name null because the name group is optional. find() is unanchored, so a match inside a
        // longer name also counts.
        Pattern p = Pattern.compile("(?:__tmp__)?(\\d+)__(.+)?\\.xsl");
        Matcher m = p.matcher(fileName);
        if (m.find()) {
            id = m.group(1);
            name = m.group(2);
            return;
        }
        // Fallback: "report.xsl" gives both id and name "report". If neither pattern matches, id
        // and name keep the values from the previous file.
        p = Pattern.compile("(.+)?\\.xsl");
        m = p.matcher(fileName);
        if (m.find()) {
            id = name = m.group(1);
            return;
        }
    }

    @Override
    public String getName() {
        return name;

    }
}
