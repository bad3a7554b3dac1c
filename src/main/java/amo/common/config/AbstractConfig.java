package amo.common.config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the keys exactly as stored, and the lookups expect each key to also exist upper-cased.
 * Both mergeValues and CmdLine write that second copy.
 */
public abstract class AbstractConfig implements Cloneable {
    /**
     * List of configuration Keys/Value
     */
    protected HashMap<String, String> _values = new HashMap<>();

    /**
     * Merge all values from src into tar.Only value not already defined in tar
     * are filled
     *
     * @param src HashMap of key=>values
     * @param tar HashMap of key=>values where the src is to be filled
     */
    public void mergeValues(HashMap<String, String> src, HashMap<String, String> tar) {
        mergeValues(src, tar, false);
    }

    /**
     * Merge all values from src into tar
     *
     * @param src Source values from where sub Configuration is extracted
     * @param tar Configuration of where values is to be merged
     * @param overwriteTarget remplace if exist a merged key
     */
    public void mergeValues(HashMap<String, String> src, HashMap<String, String> tar, boolean overwriteTarget) {
        if (src == null) {
            return;
        }
        if (tar == null) {
            tar = (HashMap<String, String>) src.clone();
        }
        Set<String> keys = src.keySet();
        for (String key : keys) {
            String value = src.get(key);
            // Without overwriteTarget, keys already in tar keep their value.
            if (overwriteTarget || !tar.containsKey(key)) {
                tar.put(key, value);
            }
            // Every key is also stored upper-cased, which the upper-cased lookups in getValue and
            // ConfValuesIterator rely on. An upper-cased entry already in src wins over the
            // mixed-case one: src {"port"="80","PORT"="90"} gives PORT=90 whatever the iteration
            // order.
            key = key.toUpperCase();
            if (overwriteTarget || !tar.containsKey(key)) {
                tar.put(key, src.getOrDefault(key, value));
            }
        }
    }

    /**
     * Concat this Configuration with the param one
     *
     * @param src Configuration to be appended
     */
    public void concat(AbstractConfig src) {
        concat(src, false);
    }

    /**
     * Concat this Configuration with the param one
     *
     * @param src Configuration where to read values
     * @param overwriteTarget replace keys already defined in this configuration
     */
    public void concat(AbstractConfig src, boolean overwriteTarget) {
        concat(src._values, overwriteTarget);
    }

    /**
     * Concat the given values into this configuration
     *
     * @param src Map where to read values
     */
    public void concat(HashMap<String, String> src) {
        concat(src, false);
    }

    /**
     * Concat the given values into this configuration
     *
     * @param src Map where to read values
     * @param overwriteTarget replace keys already defined in this configuration
     */
    public void concat(HashMap<String, String> src, boolean overwriteTarget) {
        mergeValues(src, _values, overwriteTarget);
    }

    /**
     * Get configuration values as Iterator
     *
     * @param key key of a value, a collection or a sub configuration
     * @return iterator over the matching values
     */
    public Iterator getAsIterator(String key) {
        return new ConfValuesIterator(key);
    }

    /**
     * Walks one of three shapes of a key, tried in this order. The first is a collection:
     * KEY.LENGTH and KEY.KEYS are both present, and each element is read as KEY[ix] for every
     * ';'-separated index in KEYS. The second is a single value stored under KEY. The third is the
     * sub configuration under "KEY.", whose values come in HashMap order. Only the upper-cased key
     * is matched.
     */
    protected class ConfValuesIterator implements Iterator<Object> {

        private final String key;
        private String eltKeyTemplate;
        private String lengthKey, keysKey;
        private Object[] subKeysKeys = null;

        private HashMap<String, String> contextualConfigValues;

        private int count = 0;
        private int index = 0;

        public ConfValuesIterator(String key) {
            this.key = key.toUpperCase();
            contextualConfigValues = _values;

            lengthKey = this.key + ".LENGTH";
            keysKey = this.key + ".KEYS";
            if (contextualConfigValues.containsKey(lengthKey) && contextualConfigValues.containsKey(keysKey)) {
                subKeysKeys = contextualConfigValues.get(keysKey).split(";");
                // The count is the number of entries in KEYS; the LENGTH value is only tested for
                // presence.
                count = subKeysKeys.length;
                eltKeyTemplate = this.key + "[%s]";
            } else if (contextualConfigValues.containsKey(this.key)) {
                // The template has no placeholder, so String.format ignores the index and yields
                // the key itself.
                eltKeyTemplate = this.key;
                count = 1;
            } else {
                contextualConfigValues = getSubConfiguration(this.key)._values;
                if (contextualConfigValues.isEmpty()) {
                    count = 0;
                } else {
                    subKeysKeys = contextualConfigValues.keySet().toArray();
                    count = subKeysKeys.length;
                    eltKeyTemplate = "%1$s";
                }
            }
        }

        @Override
        public boolean hasNext() {
            return index < count;
        }

        @Override
        public Object next() {
            // Call only while hasNext is true. A missing element key yields null rather than
            // ending the iteration.
            String elementKey = String.format(eltKeyTemplate, null == subKeysKeys ? index++ : subKeysKeys[index++]);
            if (contextualConfigValues.containsKey(elementKey)) {
                return contextualConfigValues.get(elementKey);
            }
            return null;
        }

    }

    /**
     * Get configuration value as integer and give a default if fail
     *
     * @param key key of the wanted value
     * @param defaultValue value returned if missing or not an integer
     * @return the integer value
     */
    public int getIntValue(String key, int defaultValue) {
        // A missing key and a value that is not an integer both give defaultValue; only the second
        // is logged.
        String val = getValue(key);
        if (val == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            Logger.getLogger(AbstractConfig.class.getName()).log(Level.WARNING, "La valeur de la clé \"{0}\" ne peux être convertit en entier", key);
        }
        return defaultValue;
    }

    /**
     * Get configuration value and give a default if fail
     *
     * @param key key of the wanted value
     * @param defaultValue value returned if missing
     * @return the value
     */
    public String getValue(String key, String defaultValue) {
        String val = getValue(key);
        return (val != null) ? val : defaultValue;
    }

    /**
     * Get configuration value given as is or upper-cased
     *
     * @param key key of the wanted value
     * @return the value or null
     */
    public String getValue(String key) {
        // The key as given is tried first, then its upper-cased form.
        String val = _values.get(key);
        return (val != null) ? val : _values.get(key.toUpperCase());
    }

    /**
     * Return this configuration as sub configuration. This configuration must
     * be filtered to match the given parentKey
     *
     * @param parentKey Prefix key of wanted sub configuration
     * @return a new configuration,subset of this one, with specified prefix key
     */
    public AbstractConfig getSubConfiguration(String parentKey) {
        // Cloning keeps the subclass type and its other fields; only the values are replaced.
        AbstractConfig subConfig = clone();
        subConfig._values.clear();
        String keyFilter = parentKey.toUpperCase() + ".";
        for (Map.Entry<String, String> entrySet : _values.entrySet()) {
            // Matching is case-insensitive. Stored keys are upper-cased with one prefix level
            // stripped, so parent "db" turns "db.pool.size" into "POOL.SIZE". Keys differing only
            // by case collapse into one, and the last one iterated wins.
            String key = entrySet.getKey().toUpperCase();
            if (!key.startsWith(keyFilter)) {
                continue;
            }
            String valueToCopy = entrySet.getValue();
            String newKey = key.substring(keyFilter.length());
            subConfig._values.put(newKey, valueToCopy);
        }
        return subConfig;
    }

    /**
     * Return true if given key is one this configuration object contains
     *
     * @param key Key to tested
     * @return is part of or not
     */
    public boolean containsKey(String key) {
        return _values.containsKey(key) || _values.containsKey(key.toUpperCase());
    }

    /**
     * Return the full path of the configuration file parameter
     *
     * @param Key key of the path value
     * @return the path resolved against the working directory
     */
    public File getPath(String Key) {
        File baseDir = new File(System.getProperty("user.dir"));
        return getPath(Key, baseDir, "./");
    }

    /**
     * Extract the file path needed by this Key
     *
     * @param Key Key refering of the wanted token
     * @param baseDir Root directory of theis configuration file
     * @param defaultFolder path used if the key is not defined
     * @return the absolute file
     */
    public File getPath(String Key, File baseDir, String defaultFolder) {
        String path = defaultFolder;
        if (containsKey(Key)) {
            path = getValue(Key);
            // Absolute means a leading "/" or "\", optionally after a drive letter such as "C:\".
            // Such a path is returned as is, without the existence checks.
            if (path.matches("^(?:/|(?:\\w:)?\\\\).*")) { //check absoute path
                return new File(path);
            }
        }
        // A missing base directory or file is only logged; the file is still returned.
        if (!baseDir.exists()) {
            Logger.getLogger(AbstractConfig.class.getName()).log(Level.WARNING, "répertoire de base non trouvé");
        }
        File file = new File(baseDir, path);
        if (!file.exists()) {
            Logger.getLogger(AbstractConfig.class.getName()).log(Level.WARNING, "fichier non trouvé");
        }
        return file.getAbsoluteFile();
    }

    /**
     * The first field seen for a name wins, so the order of the calls in clone decides which field
     * is used when names repeat.
     */
    private void appendFieldForClone(Field[] fields, HashMap<String, Field> classFields) {
        for (int ix = 0; ix < fields.length; ix++) {
            if (!classFields.containsKey(fields[ix].getName())) {
                classFields.put(fields[ix].getName(), fields[ix]);
            }
        }
    }

    @Override
    public AbstractConfig clone() {
        try {
            AbstractConfig clonedInstance = (AbstractConfig) super.clone();
            Class clonedClassType = clonedInstance.getClass();

            HashMap<String, Field> classFields = new HashMap<>();
            // AbstractConfig's own fields go first so _values is always found. Public fields come
            // next, inherited ones included, then the fields the subclass declares.
            appendFieldForClone(AbstractConfig.class.getDeclaredFields(), classFields);
            appendFieldForClone(clonedClassType.getFields(), classFields);
            appendFieldForClone(clonedClassType.getDeclaredFields(), classFields);

            // deep copy of every cloneable field
            for (Map.Entry<String, Field> entrySet : classFields.entrySet()) {
                Field value = entrySet.getValue();
                // Only fields whose declared type implements Cloneable are copied, through their
                // public clone method; the others stay shared with the original. This is what
                // gives the clone its own _values map.
                if (!java.lang.Cloneable.class.isAssignableFrom(value.getType())) {
                    continue;
                }
                Object originalField = value.get(clonedInstance);
                Method cloneMethod = originalField.getClass().getMethod("clone");
                Object clonedField = cloneMethod.invoke(originalField);
                value.set(clonedInstance, clonedField);
            }
            return clonedInstance;
        } catch (CloneNotSupportedException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | SecurityException | InvocationTargetException ex) {
            // Any failure is logged and null is returned instead of an exception.
            Logger.getLogger(AbstractConfig.class.getName()).log(Level.SEVERE, "Config clone error : {0}", ex.getMessage());
        }
        return null;
    }

    /**
     * Return all Key/Value Pair of this Configuration as a Set
     *
     * @return Key/Value Pair as Set
     */
    public Set getValuesSet() {
        // This is the live entry set of the map, so changes made through it modify this
        // configuration.
        return _values.entrySet();
    }
}
