package amo.editor.blender.config;

/**
 * Command line argument names and mode values, as typed by users :
 * --inifile example/editor.ini --mode to-fo
 */
public enum CmdLineArgs {
    ARG_INIFILE("inifile"),
    ARG_SECTION("section"),
    ARG_MODE("mode"),
    ARG_BASEPATH("basePath"),
    ARG_IMAGESPATH("imagesPath"),
    ARG_MODELE("modele"),
    MODE_AUTO("auto"),
    MODE_XSL("xsl"),
    MODE_TO_FO("to-fo"),
    MODE_FO("fo"),
    MODE_BYPASS("bypass");

    public final String arg;

    CmdLineArgs(String arg) {
        this.arg = arg;
    }
}
