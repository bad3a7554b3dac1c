/*
 * Turns command-line arguments and ini files into one configuration, sets up logging from it, then
 * runs one document-generation mode and exits with a code for the outcome. main wires a single
 * console handler, with a custom formatter, onto three logger roots and detaches them from the
 * root logger. It then calls readParams, which fills prpts and builds config from the main ini
 * file, an alternate ini overlay and the command-line values. Next it applies the configured log
 * level and optional rotating log file, and finally calls transform. config is assigned only
 * inside parseInfiles, so transform and run depend on readParams having completed first.
 */
package amo.editor.blender;

import amo.common.AnsiColor;
import amo.common.config.AbstractConfig;
import amo.common.config.CmdLine;
import amo.common.config.IniFileReader;
import amo.editor.blender.config.CmdLineArgs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringJoiner;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.fop.fonts.apps.TTFReader;

public class Main implements Runnable {

    //0 args section 
    protected HashMap<String, String> prpts;

    // end args section
    protected AbstractConfig config;

    /**
     * Static so that main can raise or lower these levels after the configuration is read; each
     * holds its own handlers and ignores parent handlers.
     */
    private static Logger amoRootLogger;
    private static Logger uriosRootLogger;
    private static Logger comUriosRootLogger;

    public Main() {
        prpts = new HashMap<>();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The initial INFO level covers the messages printed while arguments and ini files are
        // parsed, before MODEL.LOG.LEVEL is known.
        amoRootLogger = Logger.getLogger("amo");
        uriosRootLogger = Logger.getLogger("urios");
        comUriosRootLogger = Logger.getLogger("com.urios");
        amoRootLogger.setLevel(Level.INFO);
        uriosRootLogger.setLevel(Level.INFO);
        comUriosRootLogger.setLevel(Level.INFO);

        // Without this, records from these trees would also reach the root logger's default
        // handler and be printed twice.
        amoRootLogger.setUseParentHandlers(false);
        uriosRootLogger.setUseParentHandlers(false);
        comUriosRootLogger.setUseParentHandlers(false);

        // One handler instance is shared by the three roots, so its level and formatter apply to
        // all of them at once.
        ConsoleHandler console = new ConsoleHandler();
        amoRootLogger.addHandler(console);
        uriosRootLogger.addHandler(console);
        comUriosRootLogger.addHandler(console);

        // Each record becomes one line of the form timestamp ; level ; logger name ; message. The
        // timestamp is taken when the record is formatted, not from the record itself.
        console.setFormatter(new Formatter() {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            @Override
            public String format(final LogRecord record) {
                StringJoiner out = new StringJoiner(" ; ", "", System.lineSeparator());
                out.add(dt.format(new Date()));
                // Left-justifies the level name and pads it to 8 characters, so INFO becomes
                // "INFO" followed by four spaces and the columns line up.
                out.add(String.format("%1$-8s", record.getLevel().getName()));
                out.add(record.getLoggerName());
                // Calls the two-argument overload below rather than Formatter.formatMessage, so
                // the plain token replacement is used instead of MessageFormat rules.
                out.add(format(record.getMessage(), record.getParameters()));
                return out.toString();
            }

            // Replaces each literal {i} token with the text of params[i], and replace swaps every
            // occurrence. With message "a {0} b {0}" and param "x" the result is "a x b x". A null
            // message with two params becomes the template "{0} {1} ", so the output is just the
            // values separated by spaces.
            protected String format(String message, Object[] params) {
                if (params == null) {
                    params = new Object[0];
                }
                if (message == null) {
                    StringBuilder newMsgTemplate = new StringBuilder();
                    for (int i = 0; i < params.length; i++) {
                        newMsgTemplate.append("{").append(i).append("} ");
                    }
                    message = newMsgTemplate.toString();
                }
                for (int i = 0; i < params.length; i++) {
                    Object param = params[i];
                    if (param == null) {
                        param = "<<NULL>>";
                    }
                    // Passes run in index order over the already-substituted string, so a "{1}"
                    // inside the text of parameter 0 is replaced on the next pass. Unmatched
                    // tokens stay as they are.
                    message = message.replace("{" + i + "}", param.toString());
                }

                return message;

            }
        });

        // The logger for this package sits below "amo", so with parent handlers enabled its
        // records reach the console and file handlers attached to amoRootLogger.
        Main main = new Main();
        Logger logger = Logger.getLogger(main.getClass().getPackage().getName());
        logger.setLevel(Level.INFO);
        logger.setUseParentHandlers(true);

        //1 Parsing arguments
        try {
            // On failure the process exits here, because the steps below read config and it is
            // assigned only after the ini file step succeeds.
            main.readParams(args);

        } catch (IOException ex) {
            System.out.println(AnsiColor.TEXT_RED.value
                    + "Echec de l'initialisation des parametres de l'application"
                    + AnsiColor.TEXT_RESET.value);
            System.out.println(ex.getMessage());
            System.err.println("Echec de l'initialisation des parametres de l'application");
            System.err.println(ex.getMessage());
            System.err.flush();
            System.out.println(ExitCodes.ERROR_CONFIG_FILE_MISSING.description);
            System.out.flush();
            System.exit(ExitCodes.ERROR_CONFIG_FILE_MISSING.value);
        }

        // Changement de niveau de log
        Level level;
        // Level.parse accepts a name such as FINE or a number such as 500. When the key is absent,
        // every logger drops to WARNING, replacing the temporary INFO level.
        String logLevel = main.config.getValue("MODEL.LOG.LEVEL");
        if (logLevel != null) {
            level = Level.parse(logLevel);
        } else {
            level = Level.WARNING;
        }
        logger.setLevel(level);
        amoRootLogger.setLevel(level);
        uriosRootLogger.setLevel(level);
        comUriosRootLogger.setLevel(level);
        // The loggers already filter by the new level, so the handler threshold is only ever
        // lowered. With FINE (500) below the handler's INFO (800), the handler moves to FINE. With
        // WARNING (900) it stays unchanged.
        if (level.intValue() < console.getLevel().intValue()) {
            console.setLevel(level);
        }

        // File Handler
        String logPath;
        // The file log is added only when MODEL.LOG.PATH is set and exists. %g becomes the
        // generation number, each file holds up to MAX-SIZE bytes (default 1000000), ROTATION
        // files are kept (default 5), and existing files are appended to.
        if ((logPath = main.config.getValue("MODEL.LOG.PATH")) != null) {
            File logFile = new File(logPath);
            if (logFile.exists()) {

                try {
                    FileHandler handler = new FileHandler(logFile.getCanonicalPath() + "/Amo.EditoBlender.%g.csv.log",
                            main.config.getIntValue("MODEL.LOG.MAX-SIZE", 1000000),
                            main.config.getIntValue("MODEL.LOG.ROTATION", 5),
                            true);
                    // Reusing the console formatter gives the file the same " ; "-separated
                    // columns, hence the .csv.log name.
                    handler.setFormatter(console.getFormatter());
                    amoRootLogger.addHandler(handler);
                    uriosRootLogger.addHandler(handler);
                    comUriosRootLogger.addHandler(handler);
                } catch (IOException ex) {
                    // A handler creation failure is reported and the run continues with console
                    // logging only.
                    System.err.println("Erreur durant la creation du fichier de log : " + ex.toString());
                    Logger.getLogger(Main.class
                            .getName()).log(Level.SEVERE, "{0}", ex.toString());
                }
            } else {
                // A missing log directory does not stop the run; it is only reported.
                System.out.println(AnsiColor.TEXT_RED.value
                        + "Le repertoire de log précisé n'existe pas"
                        + AnsiColor.TEXT_RESET.value);
                Logger.getLogger(main.getClass().getName()).log(Level.WARNING, "Le repertoire de log précisé n'exste pas");
            }

        }

        // Only transform's boolean decides between the normal and the failure exit code.
        if (main.transform()) {
            System.out.println(ExitCodes.NORMAL_ENDED.description);
            System.out.flush();
            System.err.flush();
            System.exit(ExitCodes.NORMAL_ENDED.value);
        } else {
            System.out.println(ExitCodes.ERROR_TRANSFORMATION_FAILED.description);
            System.out.flush();
            System.err.flush();
            System.exit(ExitCodes.ERROR_TRANSFORMATION_FAILED.value);
        }
    }

    @Override
    public void run() {
        transform();
    }

    /**
     * Picks one XslFoTool operation from the mode value, which defaults to MODE_AUTO. Only the fo
     * branch on an I/O error, and an unrecognised mode, return false. Every other branch returns
     * true once its call returns without throwing.
     */
    public boolean transform() {
        String mode = CmdLineArgs.MODE_AUTO.arg;
        if (config.containsKey(CmdLineArgs.ARG_MODE.arg)) {
            mode = config.getValue(CmdLineArgs.ARG_MODE.arg);
        }
        // The checks run in order, so a mode equal to MODE_XSL or MODE_TO_FO is handled by those
        // branches even if it also begins with "to-".
        if (mode.equalsIgnoreCase(CmdLineArgs.MODE_XSL.arg)) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Transformation xsl");
            XslFoTool foTool = new XslFoTool(config);
            foTool.xslTransForm();
        } else if (mode.equalsIgnoreCase(CmdLineArgs.MODE_TO_FO.arg)) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Génération des fo");
            XslFoTool foTool = new XslFoTool(config);
            foTool.xslMergeToFo();
        } else if (mode.startsWith("to-")) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "generate : " + mode.substring(3));
            XslFoTool foTool = new XslFoTool(config);
            foTool.xslMerge(mode.substring(3));
        } else if (mode.equalsIgnoreCase(CmdLineArgs.MODE_AUTO.arg)) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "generate AUTOMATIQUE MODE ");
            XslFoTool foTool = new XslFoTool(config);
            foTool.autoTransformXsl();
        } else if (mode.equalsIgnoreCase(CmdLineArgs.MODE_FO.arg)) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "fo to pdf");
            XslFoTool foTool = new XslFoTool(config);
            try {
                // FileNotFoundException is caught before IOException, which it extends; both are
                // logged and turned into a false result.
                foTool.foTransform();
            } catch (FileNotFoundException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", ex.getMessage());
                return false;
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", ex.getMessage());
                return false;
            }
        } else if (mode.equalsIgnoreCase("font")) {
            makeFonts();
        } else if (mode.equalsIgnoreCase(CmdLineArgs.MODE_BYPASS.arg)) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "generate BYPASS MODE ");
            XslFoTool foTool = new XslFoTool(config);
            foTool.byPassProcess(); 
        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unkonwen mode");
            return false;
        }
        return true;
    }

    /**
     * Converts every .ttf file (extension matched case-insensitively) in the fonts directory under
     * the working directory into an XML font metrics file beside it, using FOP's TTFReader
     * command-line entry point.
     */
    void makeFonts() {
        String basePath = System.getProperty("user.dir");
        File fontDir = new File(basePath, "fonts");
        File[] fonts = fontDir.listFiles((File file) -> file.getName().toLowerCase().endsWith(".ttf"));
        // listFiles returns null when the directory is missing or not a directory, so the method
        // only warns and returns.
        if (null == fonts) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "No fonts folder : {0}", fontDir);
            return;
        }

        for (int ix = 0; ix < fonts.length; ix++) {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "processing [" + ix + "] : " + fonts[ix].getName());
            // Drops the three extension letters and keeps the dot, so "Arial.TTF" becomes
            // "Arial.xml".
            String targetFileName = fonts[ix].getName().substring(0, fonts[ix].getName().length() - 3) + "xml";
            String[] fontArgs = new String[]{
                fonts[ix].getAbsolutePath(),
                fonts[ix].getParentFile().getAbsolutePath() + File.separator + targetFileName
            };
            TTFReader.main(fontArgs);
        }
        Logger.getLogger(getClass().getName()).log(Level.FINE, "all done");
    }

    void parseArguments(String[] args) {
        CmdLine.parseArguments(args, prpts);
    }

    /**
     * Arguments must be parsed first, because parseInfiles reads the ini file and section names
     * from prpts.
     */
    void readParams(String[] args) throws IOException {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Start parsing args and configuration");
        parseArguments(args);
        parseInfiles();
        Logger.getLogger(getClass().getName()).log(Level.INFO, "done");
    }

    /**
     * Returns the host name used to pick the editor_<host>.ini overlay. If Java reports
     * "localhost" or an empty name, it falls back to the output of the system hostname command.
     * Any failure in that fallback is rethrown as UnknownHostException.
     */
    protected String getHostname() throws UnknownHostException {
        InetAddress adr = InetAddress.getLocalHost();
        System.out.println("Hostname for configuration file : ");
        String hostname = adr.getHostName();
        System.out.print(AnsiColor.TEXT_GREEN.value);
        System.out.print(hostname);
        System.out.println(AnsiColor.TEXT_RESET.value);
        if ("localhost".equalsIgnoreCase(hostname) || "".equals(hostname)) {
            System.out.println(AnsiColor.TEXT_RED.value + "Unexpected hostname" + AnsiColor.TEXT_RESET.value);
            System.out.println("Try to get hostsname whith system command");
            try {
                Process p = Runtime.getRuntime().exec("hostname");
                // command output ends with a line break
                hostname = new String(p.getInputStream().readAllBytes()).trim();
            } catch (Exception ex) {
                System.err.println("System command hostname call failed" + ex.getMessage());
                throw new UnknownHostException("Hostname coult not be determined");
            }
        }
        return hostname;
    }

    /**
     * Builds config in three layers. First the main ini file with the default name, taken from the
     * provided file's directory. Then a section from an alternate ini file merged in through
     * concat. Last, the command-line properties appended through appendOnceWriteValues. With
     * "conf/project.ini" given relatively, both files are looked up in <user.dir>/conf, and
     * project.ini is the alternate.
     */
    void parseInfiles() throws IOException {
        String providedInifile = prpts.getOrDefault(CmdLineArgs.ARG_INIFILE.arg, "");
        // A missing or empty ini argument is the only case here that throws, and main turns it
        // into the ERROR_CONFIG_FILE_MISSING exit.
        if (providedInifile.equals("")) {
            System.err.println("Inifile not specified");
            System.out.println(AnsiColor.TEXT_RED.value + "Inifile not specified" + AnsiColor.TEXT_RESET.value);
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Inifile not specified");
            throw new IOException("Inifile not specified");
        }
        System.out.println("Provided ini file :\""
                + AnsiColor.TEXT_GREEN.value + providedInifile + AnsiColor.TEXT_RESET.value
                + "\"");
        File alternateInifile = null; // file designed for project
        File providedInifilePath = new File(providedInifile);
        File iniFileBasePath;
        // A relative path is resolved against the working directory before taking its parent, so a
        // bare file name still yields a directory.
        if (providedInifilePath.isAbsolute()) {
            iniFileBasePath = providedInifilePath.getParentFile();
        } else {
            iniFileBasePath = new File(System.getProperty("user.dir"), providedInifilePath.getPath()).getParentFile();
        }
        File iniFilePath = new File(iniFileBasePath, IniFileReader.DEFAULT_INIFILE_NAME);
        System.out.println("Main ini file :\"" + AnsiColor.TEXT_GREEN.value + iniFilePath.getPath() + AnsiColor.TEXT_RESET.value + "\"");

        String sectionName = prpts.get(CmdLineArgs.ARG_SECTION.arg);
        if (sectionName == null) {
            System.out.println(AnsiColor.TEXT_BLUE.value
                    + "Section not specified, using default"
                    + AnsiColor.TEXT_RESET.value);
            // The section name is upper-cased, so "prod" and "PROD" select the same section;
            // PRODUCTION is used when none is given.
            sectionName = "PRODUCTION";
        } else {
            sectionName = sectionName.toUpperCase();
            System.out.println("Using section \"" + AnsiColor.TEXT_BLUE.value + sectionName + AnsiColor.TEXT_RESET.value + "\"");
        }
        IniFileReader inifileReader = new IniFileReader();
        // A missing main file is only reported. config then becomes an unfilled reader, and the
        // later layers still apply.
        if (iniFilePath.exists() && iniFilePath.canRead()) {

            Logger.getLogger(getClass().getName()).log(Level.FINE, "Parsing main ini file");
            inifileReader.parseFile(iniFilePath, sectionName);
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Main ini file parsed");
        } else {
            System.err.println("Main inifile not found");
            System.out.println(AnsiColor.TEXT_RED.value + "Main inifile not found" + AnsiColor.TEXT_RESET.value);
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "main Inifile connot be read {0}", iniFilePath.toString());
        }
        // config and inifileReader are the same object, so the overlay merge and the final append
        // both change config.
        config = inifileReader;
        Logger.getLogger(getClass().getName()).log(Level.FINE, "Parsing alternate ini file");
        boolean alterFileCanBeParsed = false;
        //...Determine alternate ini file to use. If the provided file is "editor.ini", use hostname based file path 
        if (providedInifilePath.getName().equals(IniFileReader.DEFAULT_INIFILE_NAME)) {
            System.out.println("Using alternate file rule");
            try {
                System.out.println("Try to find alternate inifile based on hostname\"");
                String hostName = getHostname();
                alternateInifile = new File(iniFileBasePath, "editor_" + hostName + ".ini");
                System.out.println("Alternate inifile:\"" + AnsiColor.TEXT_GREEN.value + alternateInifile.getPath() + AnsiColor.TEXT_RESET.value + "\"");
                alterFileCanBeParsed = alternateInifile.exists() && alternateInifile.canRead();
            } catch (UnknownHostException ex) {

                // A host name failure skips the overlay but not the command-line append at the
                // end.
                alterFileCanBeParsed = false;
                System.out.print(AnsiColor.TEXT_RED.value + "Error on hostname" + AnsiColor.TEXT_RESET.value);
                System.err.print("Error on hostname");
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            }
        } else {
            alternateInifile = new File(iniFileBasePath, providedInifilePath.getName());
            System.out.println("Using PROVIDED alternate inifile :\"" + AnsiColor.TEXT_GREEN.value + alternateInifile.getPath() + AnsiColor.TEXT_RESET.value + "\"");
            alterFileCanBeParsed = alternateInifile.exists() && alternateInifile.canRead();
        }
        if (alterFileCanBeParsed) {

            Logger.getLogger(getClass().getName()).log(Level.INFO, "user ini file exists : ");
            IniFileReader userInifileReader = new IniFileReader();
            userInifileReader.parseFile(alternateInifile.getAbsolutePath(), sectionName);
            // Only the selected section of the alternate file is merged; if that section is
            // absent, nothing is merged.
            HashMap userConf = userInifileReader.getSection(sectionName);

            if (userConf != null) {
                config.concat(userConf, true);
            }
        } else {
            System.out.print(AnsiColor.TEXT_RED.value + "Could not parse alternate ini" + AnsiColor.TEXT_RESET.value);
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not parse alternate ini");
        }
        // Runs on every path through this method, after both ini layers.
        inifileReader.appendOnceWriteValues(prpts);

    }

    /**
     * A single-pass variant: it parses the file named by the ini argument, then merges
     * editor_<host>.ini from that file's directory. Here the command-line append sits inside the
     * host lookup, so a host name failure skips it, and a missing ini argument leaves config
     * unassigned.
     */
    void _old_parseInfiles() {

        String iniFileName;
        if ((iniFileName = prpts.get(CmdLineArgs.ARG_INIFILE.arg)) != null) {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Parsing main ini file");
            IniFileReader inifileReader = new IniFileReader();

            File iniFilePath = new File(iniFileName);
            if (!iniFilePath.isAbsolute()) {
                iniFilePath = new File(System.getProperty("user.dir"), iniFilePath.getPath());
            }

            String sectionName = prpts.get(CmdLineArgs.ARG_SECTION.arg);
            if (sectionName == null) {
                sectionName = "PRODUCTION";
            } else {
                sectionName = sectionName.toUpperCase();
            }
            inifileReader.parseFile(iniFileName, sectionName);
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Main ini file parsed");
            config = inifileReader;
            // now look for host file
            try {
                InetAddress adr = InetAddress.getLocalHost();
                System.out.println("Hostname for configuration file : ");
                String hostname = adr.getHostName();
                System.out.print(AnsiColor.TEXT_GREEN.value);
                System.out.print(hostname);
                System.out.println(AnsiColor.TEXT_RESET.value);
                if ("localhost".equalsIgnoreCase(hostname) || "".equals(hostname)) {
                    System.out.println(AnsiColor.TEXT_RED.value + "Unexpected hostname" + AnsiColor.TEXT_RESET.value);
                    System.out.println("Try to get hostsname whith system command");
                    try {
                        Process p = Runtime.getRuntime().exec("hostname");

                        hostname = new String(p.getInputStream().readAllBytes());
                    } catch (IOException ex) {
                        System.err.println("System command hostname call failed" + ex.getMessage());
                        throw new UnknownHostException("Hostname coult not be found");
                    }
                }
                // The file name uses adr.getHostName(), not the hostname variable, so the
                // command-line fallback above does not affect which file is looked up.
                File file
                        = new File(new File(iniFileName).getParent(), "editor_" + adr.getHostName() + ".ini");

                if (file.exists()) {

                    Logger.getLogger(getClass().getName()).log(Level.INFO, "user ini file exists : ");
                    IniFileReader userInifileReader = new IniFileReader();
                    userInifileReader.parseFile(file.getAbsolutePath(), sectionName);
                    HashMap userConf = userInifileReader.getSection(sectionName);

                    if (userConf != null) {
                        config.concat(userConf, true);
                    }
                } else {
                    System.out.print(AnsiColor.TEXT_RED.value + "no user ini file found" + AnsiColor.TEXT_RESET.value);
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "no user ini file found");
                }
                inifileReader.appendOnceWriteValues(prpts);

            } catch (UnknownHostException ex) {
                System.out.println(AnsiColor.TEXT_RESET.value);
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            }

        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Inifile not found or not specified");
            System.err.println("Inifile not found or not specified");
        }

    }

    /**
     * Uses "CASHDOM" as the fallback section.
     */
    protected String _getSection(HashMap<String, String> prpts) {

        return _getSection(prpts, "CASHDOM");
    }

    /**
     * Treats a missing and an empty section argument alike, returning defaultSection. Unlike
     * parseInfiles, it does not upper-case the value.
     */
    protected String _getSection(HashMap<String, String> prpts, String defaultSection) {
        String section = prpts.get(CmdLineArgs.ARG_SECTION.arg);
        if (section == null) {
            section = defaultSection;

        } else if (section.equals("")) {
            section = defaultSection;
        }
        return section;
    }

}
