package amo.editor.blender.model;

/**
 * Extracts the vars of a data source
 */
public interface MergingDataParser {

    /**
     * @param varname name of a simple var
     * @return the value of the var, or null
     */
    Object extractVarData(String varname);

    /**
     * @param varname name of the var
     * @param vartype 2 : multiline var, otherwise simple var
     * @return the value of the var, or null
     */
    Object extractVarData(String varname, int vartype);
}
