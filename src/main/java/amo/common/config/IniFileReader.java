package amo.common.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Set of all key/value pair of configuration found in a comon formated INI
 * file. A key identifies of all data of a section.<br/>
 * <b>Section :</b> Define sect of key values that could belong not to the same
 * type.<br/>
 * <b>Key :</b> Key is a char sequence containing termains
 *
 */
public class IniFileReader extends AbstractConfig {

    /**
     * name of default INI file
     */
    public static final String DEFAULT_INIFILE_NAME = "editor.ini";

    /**
     * Section vars
     */
    public static final String DEFAULT_SECTION_NAME = "__DEFAULT_SECTION_NAME__";

    /**
     * COntains define by arguments
     */
    static final String WRITE_ONCE_SECTION_NAME = "__WRITE_ONCE_SECTION_NAME__";

    /**
     * @see #appendOnceWriteValues(java.util.HashMap)
     * @param src configuration to append
     */
    public void appendOnceWriteValues(AbstractConfig src) {
        this.appendOnceWriteValues(src._values);
    }

    /**
     * Define some configuration marked as unremovale. Those can be define on
     * arguments
     *
     * @param src all configurations to append
     */
    public void appendOnceWriteValues(HashMap<String, String> src) {
        /* merge source values to unresetable values with a keep of older values */
        mergeValues(src, getSection(WRITE_ONCE_SECTION_NAME), false);
        /* concat new unresetable values with current one and overwrite not once wanted ones*/
        concat(src, true);
    }

    /**
     * Overwrite local concat to handle once write values
     *
     * @see AbstractConfig#concat(java.util.HashMap, boolean)
     * @param src Configuration commocated as hashmap
     * @param overwriteTarget replace keys already defined
     */
    @Override
    public void concat(HashMap<String, String> src, boolean overwriteTarget) {
        // After setCurrentSection, _values is the current section's own map, so concat writes into
        // that section.
        super.concat(src, overwriteTarget);
        if (overwriteTarget) {
            // After any overwriting concat the write-once section is applied again, so its values
            // always beat the new ones. For example, appending {mode=a} then {mode=b} as
            // write-once values leaves mode=a, because the write-once section keeps its first
            // value.
            super.concat(getSection(WRITE_ONCE_SECTION_NAME), true);
        }
    }

    /**
     * Parse a file and select the given section
     *
     * @param iniFile path of the file
     * @param section section to select
     * @return true if parsing works, else false
     */
    public boolean parseFile(String iniFile, String section) {
        return parseFile(new File(iniFile), section);
    }

    /**
     * Parse a file
     *
     * @param iniFile path of the file
     * @return true if parsing works, else false
     */
    public boolean parseFile(String iniFile) {
        return parseFile(new File(iniFile));
    }

    /**
     * All configurations already parsed set by sections
     */
    protected HashMap<String, Section> _allVals = new HashMap<>();

    {
        // This block must follow the _allVals declaration. It creates the write-once section that
        // getSection(WRITE_ONCE_SECTION_NAME) returns and that parseFile carries over.
        _allVals.put(WRITE_ONCE_SECTION_NAME, new Section());
    }

    /**
     * Get a section of values defined into an INI file
     *
     * @param source File to be parsed
     * @param section Wanted section of configuration
     * @return true if parsing works, else false
     */
    public boolean parseFile(Object source, String section) {
        boolean test = parseFile(source);
        // The section is selected even when parsing failed; an unknown section leaves an empty
        // configuration.
        setCurrentSection(section);
        return test;
    }

    /**
     * Get, independently of the object type (URL or File) a readable stream to
     * work with
     *
     * @param source Object pointing to the wanted URl Source or to the
     * ConfigFIle
     * @return a reader, or null for an unsupported source type
     * @throws FileNotFoundException
     * @throws MalformedURLException
     * @throws IOException
     */
    protected BufferedReader getReader(Object source) throws FileNotFoundException, MalformedURLException, IOException {
        if (source instanceof String) {
            // Any string starting with "http", https included, is opened as a URL and anything
            // else as a file path. Both readers use the platform default charset.
            if (source.toString().startsWith("http")) {
                source = new URL(source.toString());
            } else {
                source = new File(source.toString());
            }
        }
        if (source instanceof URL) {
            return new BufferedReader(new InputStreamReader(((URL) source).openStream()));
        } else if (source instanceof File) {
            return new BufferedReader(new FileReader((File) source));
        }
        return null;
    }

    /**
     * Parse the INI source into sections. Lines starting with ';' are
     * comments; values may be delimited by simple or double quotes. Keys
     * written as key[] or key[ix] build a collection.
     *
     * @param source File, URL or path to be parsed
     * @return true if parsing works, else false
     */
    public boolean parseFile(Object source) {
        String line;
        String val, keyIx, collectionKeys;
        BufferedReader in = null;
        boolean parsed = false;

        // Re-parsing drops every section from the previous source except the write-once one.
        Section writeOnceVals = _allVals.get(WRITE_ONCE_SECTION_NAME);
        _allVals = new HashMap<>();
        _allVals.put(WRITE_ONCE_SECTION_NAME, writeOnceVals);
        Section sectionVals = new Section();
        // Lines before the first header belong to DEFAULT_SECTION_NAME.
        String lastSection = DEFAULT_SECTION_NAME;

        Pattern reComm = Pattern.compile("^\\s*;.*$");
        // The key ends at the first '=', so "a=b=c" gives key "a" and value "b=c". Neither the key
        // nor the value may start with ';'.
        Pattern simpleKeyValPattern = Pattern.compile("^\\s*(?<k>[^;]+?)\\s*=\\s*(?<v>[^;].*?$)");
        Pattern keyPattern = Pattern.compile("^(?:(?:[a-zA-Z][a-zA-Z0-9]*[\\-_.]?)+[a-zA-Z0-9_]|[a-zA-Z])$");
        Pattern collectionKeyPattern = Pattern.compile("^(?<k>.+)\\[(?<ix>[a-zA-Z0-9-_]*)\\]$");
        Pattern simpleValPattern = Pattern.compile("^\\s*(?<v>(?:[^;\"']|(?<=\\\\);)+?)\\s*$");
        Pattern delimValPattern = Pattern.compile("^\\s*(?<d>[\"'])(?<v>.*?)(?<!\\\\)\\k<d>\\s*(?:;.*)*\\s*$");
        Pattern sectionPattern = Pattern.compile(
                "^\\s*"
                + "\\[\\s*"
                + "(.*?)"
                + "(?:\\s*:"
                + "(.*?))?"
                + "\\s*\\]"
        );

        int lineNumber = 0;
        try {
            in = getReader(source);
            while ((line = in.readLine()) != null) {
                lineNumber++;
                if (line.trim().length() == 0) {
                    continue;
                }
                if (reComm.matcher(line).matches()) {
                    continue;
                }
                Matcher lineMatcher;
                if ((lineMatcher = sectionPattern.matcher(line)).matches()) {
                    // The section being left is stored before switching; the last one is stored
                    // after the loop.
                    _allVals.put(lastSection, sectionVals);
                    lastSection = lineMatcher.group(1).trim().toUpperCase();
                    // Names are upper-cased, and a repeated header reopens the same section. A
                    // parent given in a later header replaces the earlier one.
                    sectionVals = _allVals.containsKey(lastSection) ? _allVals.get(lastSection) : new Section();
                    if (lineMatcher.group(2) != null) {
                        sectionVals.parent = lineMatcher.group(2).trim().toUpperCase();
                    }
                    continue;
                } else if (!(lineMatcher = simpleKeyValPattern.matcher(line)).matches()) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "\tErreur de parse de la ligne {0}", lineNumber);
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, line);
                    continue;
                }
                String rawKey = lineMatcher.group("k");
                String rawVal = lineMatcher.group("v");

                Matcher keyMatcher;
                String key;
                if ((keyMatcher = collectionKeyPattern.matcher(rawKey)).matches()) {
                    String baseKey = keyMatcher.group("k").trim().toUpperCase();
                    if (!keyPattern.matcher(baseKey).matches()) {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "\tErreur de parse de la ligne {0}", lineNumber);
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, line);
                        continue;
                    }
                    String lengthKeyName = baseKey + ".LENGTH";
                    String collectionKeysName = baseKey + ".KEYS";
                    int length = !sectionVals.values.containsKey(lengthKeyName) ? 0 : Integer.parseInt(sectionVals.values.get(lengthKeyName));

                    String rawKeyIx = keyMatcher.group("ix");
                    if (rawKeyIx == null) {
                        // An empty index appends at the current count. For example, "path[]=x",
                        // "path[]=y", "path[main]=z" give PATH[0], PATH[1], PATH[MAIN],
                        // PATH.LENGTH=3 and PATH.KEYS="0;1;MAIN", the shape ConfValuesIterator
                        // reads.
                        keyIx = String.valueOf(length);
                    } else if (rawKeyIx.trim().length() == 0) {
                        keyIx = String.valueOf(length);
                    } else {
                        keyIx = rawKeyIx.trim().toUpperCase();
                    }

                    key = baseKey + "[" + keyIx + "]";
                    collectionKeys = !sectionVals.values.containsKey(collectionKeysName)
                            ? keyIx
                            : sectionVals.values.get(collectionKeysName) + ";" + keyIx;
                    sectionVals.values.put(collectionKeysName, collectionKeys);
                    sectionVals.values.put(lengthKeyName, String.valueOf(++length));
                } else if (!keyPattern.matcher(rawKey).matches()) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "\tErreur de parse de la clé de la ligne {0}", lineNumber);
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, line);
                    continue;
                } else {
                    key = rawKey.trim().toUpperCase();
                }

                Matcher valMatcher;
                // A quoted value may hold ';' and may be followed by a ';' comment. A quote
                // escaped by a backslash does not close it, and the backslash is kept.
                if ((valMatcher = delimValPattern.matcher(rawVal)).matches()) {
                    val = valMatcher.group("v");
                } else if ((valMatcher = simpleValPattern.matcher(rawVal)).matches()) {
                    val = valMatcher.group("v");
                } else {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "\tErreur de parse de la valeur de la ligne {0}", lineNumber);
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, line);
                    continue;
                }
                // A repeated key in the same section replaces the earlier value.
                sectionVals.values.put(key, val);

            }
            _allVals.put(lastSection, sectionVals);
            mergeSection();
            parsed = true;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(IniFileReader.class.getName())
                    .log(Level.SEVERE, "config file not found : {0}", ex.getMessage());
        } catch (IOException ex) {
            Logger.getLogger(IniFileReader.class.getName()).log(Level.SEVERE, "IO eception during config file parsing : {0}", ex.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(IniFileReader.class.getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            }
        }
        return parsed;
    }

    /**
     * merge common section from parent section
     */
    protected void mergeSection() {
        // Level is the number of existing ancestors of a section. A parent name that matches no
        // section is cleared only when the section has no ancestor at all.
        int maxLevel = 0;
        Set<String> sections = _allVals.keySet();
        for (String sectionName : sections) {
            Section section = _allVals.get(sectionName);
            String parent = section.parent;
            // a chain longer than the number of sections loops on itself
            while (null != parent && section.level < _allVals.size()) {
                Section parentSection = _allVals.get(parent);
                if (parentSection != null) {
                    section.level++;
                    parent = parentSection.parent;
                } else {
                    parent = null;
                    if (section.level == 0) {
                        section.parent = null;
                    }
                }
            }
            if (section.level > maxLevel) {
                maxLevel = section.level;
            }
        }
        // Merging by increasing level means a parent already holds its own ancestors' values when
        // it is merged into its children. With [base], [dev : base] and [local : dev], dev gets
        // base's keys first, then local gets both. Keys a section defines itself are kept.
        for (int iCpt = 1; iCpt <= maxLevel; iCpt++) {
            for (String sectionName : sections) {
                Section section = _allVals.get(sectionName);
                if (section.level != iCpt || section.parent == null) {
                    continue;
                }
                Section parentSection = _allVals.get(section.parent);
                if (parentSection == null) {
                    continue;
                }
                mergeValues(parentSection.values, section.values, false);
            }
        }
    }

    /**
     * Change the current operating section (default is DEFAULT_SECTION_NAME)
     *
     * @param section reference of new section to be set as current operating
     * configuration section
     *
     */
    public void setCurrentSection(String section) {
        section = section.toUpperCase();
        if (!_allVals.containsKey(section)) {
            // This map is not registered in _allVals.
            _values = new HashMap<>();
        } else {
            // The section's map is shared, not copied, so later changes to this configuration
            // change the section.
            _values = _allVals.get(section).values;
        }
    }

    /**
     * Get all section's key/value Pair from a specified section name
     *
     * @param section reference of wanted section
     * @return the key/value map of the section, including values merged from
     * its parent sections, or null if the section is not found
     */
    public HashMap<String, String> getSection(String section) {
        section = section.toUpperCase();
        if (!_allVals.containsKey(section)) {
            return null;
        } else {
            // The returned map is live.
            return _allVals.get(section).values;
        }
    }

    /**
     * level is filled by mergeSection; parent holds the upper-cased name from "[name : parent]".
     */
    protected class Section {

        int level = 0;
        String parent = null;
        HashMap<String, String> values;

        /**
         * Constructor
         */
        public Section() {
            values = new HashMap<>();
        }

    }

}
