package amo.common.config;

import amo.common.filters.StringFilter;
import amo.common.filters.shell.ConstToSpecialChars;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmdLine extends AbstractConfig {

    /**
     * get params given as arguments and store them into this configuration
     *
     * @param args arguments collections
     */
    public void parse(String[] args) {
        parseArguments(args, this._values);
    }

    /**
     * Returns the first matcher whose pattern matches the whole value. It stays reset onto that
     * value, so its groups remain readable until its next reset.
     */
    private static Matcher findMatcher(String value, Matcher[] allMatchers) {
        for (Matcher currentMatcher : allMatchers) {
            if (currentMatcher.reset(value).matches()) {
                return currentMatcher;
            }
        }
        return null;
    }

    /**
     * Parse arguments considering key=>value pairs appaired with equal "=" sign
     * method can handle different type of argument syntaxe as "--key value" ,
     * "--key=value" or with quoted key "--"key"=value" or "--'key' value"
     *
     * @param args commande line arguments
     * @param prpts Properties of wanted result
     */
    public static void parseArguments(String[] args, HashMap<String, String> prpts) {
        parseArguments(args, prpts, new ConstToSpecialChars());
    }

    /**
     * Parse arguments considering key=>value pairs appaired with equal "=" sign
     * method can handle different type of argument syntaxe as "--key value" ,
     * "--key=value" or with quoted key "--"key"=value" or "--'key' value"
     *
     * @param args commande line arguments
     * @param prpts Properties of wanted result
     * @param filter filter applied to each argument
     */
    public static void parseArguments(String[] args, HashMap<String, String> prpts, StringFilter filter) {
        // Messages are buffered here until a verbose argument is parsed, then replayed to standard
        // output.
        ByteArrayOutputStream readArgsStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(readArgsStream, true);

        // Accepted forms are --key, --key=value and --a.b-c[ix]=value, plus each of these with the
        // key enclosed in the same quote on both sides.
        Pattern stdArgValPattern = Pattern.compile("^\\s*--(?<fkey>(?:\\w+[.-])*\\w+(?:\\[(?<tabix>[0-9a-zA-Z._-]*)\\])?)(?:=(?<val>.+))?\\s*$");
        Pattern shortQuotedArgValPattern = Pattern.compile("^\\s*--([\"\'])(?<fkey>(?:\\w+[.-])*\\w+(?:\\[(?<tabix>[0-9a-zA-Z._-]*)\\])?)\\1(?:=(?<val>.+))?\\s*$");
        Matcher[] allMatchers = new Matcher[]{
            stdArgValPattern.matcher(""),
            shortQuotedArgValPattern.matcher(""),};
        // A separate set of matchers is needed for the look-ahead. Reusing allMatchers would reset
        // the matcher returned for the current argument and lose the key group read afterwards.
        Matcher[] valChkMatchers = new Matcher[]{
            stdArgValPattern.matcher(""),
            shortQuotedArgValPattern.matcher(""),};
        for (int i = 0; i < args.length; i++) {
            String paramName = "";
            String filteredArg = filter.filter(args[i]);
            Matcher usedMatcher = findMatcher(filteredArg, allMatchers);
            if (null == usedMatcher) {
                printStream.println("Argument [" + i + "] ignored because not matching with accepted parameter syntaxe : ");
                continue;
            }
            if (usedMatcher.group("val") != null) {
                paramName = usedMatcher.group("fkey").replaceAll("^\\s*[\"']\\s*", "").replaceAll("\\s*[\"']\\s*$", "");
                // Both the key as given and its upper-cased form are stored, as AbstractConfig
                // lookups expect.
                prpts.put(paramName, usedMatcher.group("val"));
                prpts.put(paramName.toUpperCase(), usedMatcher.group("val"));
            } else {
                // With no inline value, the next argument is taken as the value. A trailing option
                // is dropped. So is an option followed by something that looks like an option,
                // which is then parsed on its own.
                if (i >= args.length - 1) {
                    printStream.println("Argument [" + i + "] ignored because of missing expected value : \"" + filteredArg + "\"");
                    continue;
                }
                // The look-ahead tests the raw next argument, while the value stored is the
                // filtered one.
                if (null != findMatcher(args[i + 1], valChkMatchers)) {
                    printStream.println("Argument [" + i + "] ignored because value seam to be an other argument \"" + filteredArg + "\" : \"" + args[i + 1] + "\"");
                    continue;
                }
                paramName = usedMatcher.group("fkey").replaceAll("^\\s*[\"']\\s*", "").replaceAll("\\s*[\"']\\s*$", "");
                String filteredVal = filter.filter(args[++i]);
                printStream.println(" find argument without equal : " + paramName);
                printStream.println(" value argument without equal : " + filteredVal);
                prpts.put(paramName, filteredVal);
                prpts.put(paramName.toUpperCase(), filteredVal);
            }
            /* Activation of log before arguing log for debugging argument parsing issues */
            if (paramName.equalsIgnoreCase("verbose") && (readArgsStream != null)) {
                try {
                    printStream = System.out;
                    readArgsStream.flush();
                    printStream.write(readArgsStream.toByteArray());
                    readArgsStream.close();
                    printStream.println("verbose mode for argument parsing activated");
                } catch (IOException ex) {
                    System.err.println("verbose mode could not be applicated for already parsed arguments");
                    System.err.println(ex.getMessage());
                }
                readArgsStream = null;
            }
        }
        printStream.println("all arguments has been proceed");
        // Any verbose key in prpts, including one present before this call, prints all arguments
        // and forces the log level to ALL.
        if (prpts.containsKey("verbose") || prpts.containsKey("VERBOSE")) {
            printStream.println("(Verbose) List off all provided arguments\n");
            for (String arg : args) {
                printStream.print(arg);
                printStream.print(" ");
            }
            /* Force verbose into all others configuration mode*/
            printStream.println("\n");
            prpts.put("model.log.level", Level.ALL.getName());
            prpts.put("MODEL.LOG.LEVEL", Level.ALL.getName());
        }
        printStream.println("Arguments parcing done");
    }
}
