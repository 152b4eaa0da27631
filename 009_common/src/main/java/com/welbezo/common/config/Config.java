/*
 * Builds a configuration object for a subclass. The loaders collected for the subclass's base file
 * name each load into one shared Properties, then public fields named like property keys are set
 * by reflection, and public static fields still null get empty defaults. Every typed read goes
 * through getProperty, which falls back to getDefaultValue and expands ${NAME} from environment
 * variables. When shouldReloadOnChange is true, the instance and its loaders go to a static
 * reloader. update(Properties) swaps in new values, notifies the ConfigCaller callbacks, then
 * reapplies fields. A static override level filters this class's own log messages.
 */
package com.welbezo.common.config;

import ch.qos.logback.classic.Level;

import com.google.common.collect.Lists;
import com.welbezo.common.config.loaders.ConfigFilesCollector;
import com.welbezo.common.config.loaders.ConfigLoader;
import com.welbezo.common.config.loaders.ConfigReloader;
import com.welbezo.common.versioning.TakipiVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"FieldCanBeLocal"})
public abstract class Config {

    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    // Shared by every Config instance in the process; each reloading subclass adds itself and its
    // full loader list here, including loaders that found nothing.
    private static final ConfigReloader configReloader = new ConfigReloader();
    // Volatile so a level set through overrideLogLevel on one thread is seen by log calls on other
    // threads; null means no extra filtering.
    private static volatile Level logLevelOverride = null;

    // Replaced wholesale by update(Properties) rather than mutated, so code holding an earlier
    // getProperties() result keeps the old values.
    protected Properties props = new Properties();

    // Final and per instance, so callbacks registered here survive every reload; update hands each
    // new Properties to it.
    protected final ConfigCaller caller = new ConfigCaller();

    /**
     * @noinspection UnusedDeclaration
     */
    protected Config() {
        // Passes empty lists, so loader collection is driven by the base file name alone.
        this(Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    // Runs overridable hooks (getBaseFileName, initialize, shouldReloadOnChange) before any
    // subclass constructor body, so their overrides must not rely on subclass instance state.
    // Loaders are tried in collection order, all against the same props.
    protected Config(List<String> additionalLocations, List<String> additionalPrefixes) {
        List<ConfigLoader> loaders = ConfigFilesCollector.collect(getBaseFileName(), additionalLocations, additionalPrefixes);

        List<ConfigLoader> foundLoaders = Lists.newArrayList();
        for (ConfigLoader loader : loaders) {
            // A loader that reports failure is left out of logging and initialize, but it stays in
            // loaders, which is the list handed to the reloader.
            if (!loader.load(props)) {
                continue;
            }

            log(Level.INFO, "Config loaded successfully {}", loader);
            foundLoaders.add(loader);
        }

        logLoaders(loaders, foundLoaders);

        // initialize receives only the loaders that loaded; an empty list is what lets
        // shouldIgnoreAbsentConfig silence missing-field warnings.
        initialize(foundLoaders);

        if (shouldReloadOnChange()) {
            configReloader.startThread();
            configReloader.addConfigLoaderList(this, loaders);
        }
    }

    // The summary counts all loaders against loaded ones, then lists each loader whose isExists()
    // is true, independent of whether its load succeeded.
    private void logLoaders(List<ConfigLoader> allLoaders, List<ConfigLoader> foundLoaders) {
        log(Level.INFO, "{} total loaders for {} {} ({} found).", allLoaders.size(), this.getClass().getSimpleName(), getBaseFileName(), foundLoaders.size());
        for (ConfigLoader loader : allLoaders) {
            if (!loader.isExists()) {
                continue;
            }

            log(Level.INFO, "\t{} {}", this.getClass().getSimpleName(), loader);
        }
    }

    public Properties getProperties() {
        return props;
    }

    public ConfigCaller getCaller() {
        return caller;
    }

    // Order matters: props is swapped first, so callbacks calling getProperty see new values, but
    // public fields are reassigned only after every callback returns, so fields still hold old
    // values during callbacks. newProps is passed whole, so callbacks fire for each watched key it
    // contains, changed or not.
    public void update(Properties newProps) {
        props = newProps;
        caller.propertiesUpdated(newProps);
        update();
    }

    // Lookup order is the loaded props, then getDefaultValue, then ${...} expansion on whichever
    // was found; null comes back only when both are missing. For example, a default of
    // "${HOME}/logs" expands using the HOME environment variable.
    protected String getProperty(String propertyName) {
        String property = props.getProperty(propertyName);
        if (property == null) {
            property = getDefaultValue(propertyName);
        }

        return resolveExpr(property);
    }

    // Hook for subclasses; returning null means no default, so the typed getters fall back to
    // false, 0 or an empty collection.
    protected String getDefaultValue(String propertyName) {
        return null;
    }

    // Missing gives false; otherwise the trimmed text is parsed case-insensitively, so anything
    // other than "true" (for example "yes") also gives false.
    protected boolean getBoolean(String propertyName) {
        String property = getProperty(propertyName);
        if (property == null) {
            return false;
        }

        return Boolean.parseBoolean(property.trim());
    }

    // Missing gives 0; surrounding whitespace is trimmed, but non-numeric or out-of-range text
    // throws NumberFormatException.
    protected int getInt(String propertyName) {
        String property = getProperty(propertyName);
        if (property == null) {
            return 0;
        }

        return Integer.parseInt(property.trim());
    }

    // Same rules as getInt with the long range.
    protected long getLong(String propertyName) {
        String property = getProperty(propertyName);
        if (property == null) {
            return 0;
        }

        return Long.parseLong(property.trim());
    }

    // Missing gives 0.0; malformed text throws NumberFormatException.
    protected double getDouble(String propertyName) {
        String property = getProperty(propertyName);
        if (property == null) {
            return 0;
        }

        return Double.parseDouble(property.trim());
    }

    protected String getString(String propertyName) {
        return getProperty(propertyName);
    }

    // The duration getters reuse getInt, so a missing property becomes a zero-length period and a
    // value above Integer.MAX_VALUE throws.
    protected Seconds getSeconds(String propertyName) {
        return Seconds.seconds(getInt(propertyName));
    }

    protected Minutes getMinutes(String propertyName) {
        return Minutes.minutes(getInt(propertyName));
    }

    protected Hours getHours(String propertyName) {
        return Hours.hours(getInt(propertyName));
    }

    protected Days getDays(String propertyName) {
        return Days.days(getInt(propertyName));
    }

    private TakipiVersion getVersion(String propertyName) {
        return TakipiVersion.parse(getString(propertyName));
    }

    // Compiles on every call; an invalid expression throws PatternSyntaxException, which
    // reflectiveSetFields catches and logs.
    private Pattern getPattern(String propertyName) {
        return Pattern.compile(getString(propertyName));
    }

    // Splits on ';' without trimming, so "1;2;3" gives [1, 2, 3] but "1; 2" throws on " 2".
    // String.split drops trailing empties, so "1;2;" gives [1, 2], while "1;;2" throws on the
    // empty middle item.
    private List<Integer> getIntList(String propertyName) {
        String property = getProperty(propertyName);
        if (property == null || property.isEmpty()) {
            return Collections.emptyList();
        }

        List<Integer> result = new ArrayList<Integer>();
        String[] split = property.split(";");
        for (String s : split) {
            result.add(Integer.valueOf(s));
        }

        return result;
    }

    // Items are kept verbatim, including spaces and empty middle items: "a;;b" gives [a, "", b]. A
    // missing or empty value gives an immutable empty list.
    private List<String> getStringList(String propertyName) {
        String property = getProperty(propertyName);
        if (property == null || property.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<String>();
        String[] split = property.split(";");
        Collections.addAll(result, split);

        return result;
    }

    // Works like getStringList, but duplicates collapse and order is not kept: "a;b;a" gives {a,
    // b}.
    private Set<String> getStringSet(String propertyName) {
        String property = getProperty(propertyName);
        if (property == null || property.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> result = new HashSet<String>();
        String[] split = property.split(";");
        Collections.addAll(result, split);

        return result;
    }

    /**
     * Where the resources files for this config may reside.<br/>
     * Subclasses should override if they use resources files.
     *
     * @return The resources directory path
     */
    protected String getResourcesDirectory() {
        return null;
    }

    // State machine over the ENV_STATE_* constants: '$' starts an escape, a '{' right after it
    // opens a name, and '}' closes it and appends resolveExprValue(name). Tracing "x${HOME}y"
    // gives x, then HOME's value, then y. A '$' not followed by '{' is kept, so "$5" stays "$5"
    // and "$$x" stays "$$x".
    protected String resolveExpr(String property) {
        if (property == null) {
            return null;
        }

        // Only a presizing hint; expanded values may make the output longer than this.
        StringBuilder resultBuilder = new StringBuilder(property.length() * 2);
        StringBuilder envNameBuilder = new StringBuilder();

        int envState = ENV_STATE_NONE;
        for (char c : property.toCharArray()) {
            switch (envState) {
                case ENV_STATE_NONE: {
                    if (c == '$') {
                        envState = ENV_STATE_ESCAPED;
                    } else {
                        resultBuilder.append(c);
                    }

                    break;
                }

                case ENV_STATE_ESCAPED: {
                    if (c == '{') {
                        envState = ENV_STATE_IN_NAME;
                    } else {
                        // The pending '$' is written as literal text; a second '$' keeps the state
                        // ESCAPED so it may still start a reference, e.g. "$${A}" gives "$"
                        // followed by A's value.
                        resultBuilder.append('$');
                        if (c != '$') {
                            resultBuilder.append(c);
                            envState = ENV_STATE_NONE;
                        }
                    }
                    break;
                }

                case ENV_STATE_IN_NAME: {
                    if (c != '}') {
                        envNameBuilder.append(c);
                    } else {
                        // There is no nesting: '$' or '{' inside the braces become part of the
                        // name, and the first '}' ends it.
                        String envVarValue = resolveExprValue(envNameBuilder.toString());
                        resultBuilder.append(envVarValue);
                        envNameBuilder = new StringBuilder();
                        envState = ENV_STATE_NONE;
                    }

                    break;
                }
            }
        }

        // Unterminated input is restored as written: a trailing "$" stays, and "ab${HOME" is
        // returned unchanged.
        if (envState != ENV_STATE_NONE) {
            resultBuilder.append('$');
            if (envState == ENV_STATE_IN_NAME) {
                resultBuilder.append('{');
                resultBuilder.append(envNameBuilder);
            }
        }

        return resultBuilder.toString();
    }

    // Unset variables and a null name both expand to an empty string, so "${NOPE}/x" becomes "/x".
    // Subclasses can override this to resolve names from another source.
    protected String resolveExprValue(String expr) {
        if (expr == null) {
            return "";
        }

        String envVarValue = System.getenv(expr);
        if (envVarValue == null) {
            return "";
        }

        return envVarValue;
    }

    // Only keys without a '.' are considered, since each must match a public field name, own or
    // inherited, through getField. Each key is handled in its own try, so one bad value is logged
    // and the rest still apply. Fields with no matching key are left alone.
    protected void reflectiveSetFields() {
        log(Level.INFO, "Applying {} props for {}", props.size(), this.getClass().getSimpleName());

        for (Object key : props.keySet()) {
            String propName = key.toString();
            if (propName.contains(".")) {
                continue;
            }
            try {
                Field fld = this.getClass().getField(propName);
                Class<?> type = fld.getType();

                // Set to false only when no branch handles the declared type or its generic
                // arguments, which triggers the error log below.
                boolean converted = true;
                if (type == String.class) {
                    fld.set(this, getString(propName));
                } else if (type == Integer.class || type == int.class) {
                    fld.set(this, getInt(propName));
                } else if (type == Boolean.class || type == boolean.class) {
                    fld.set(this, getBoolean(propName));
                } else if (type == Long.class || type == long.class) {
                    fld.set(this, getLong(propName));
                } else if (type == Double.class || type == double.class) {
                    fld.set(this, getDouble(propName));
                } else if (type == Hours.class) {
                    fld.set(this, getHours(propName));
                } else if (type == Days.class) {
                    fld.set(this, getDays(propName));
                } else if (type == Minutes.class) {
                    fld.set(this, getMinutes(propName));
                } else if (type == Seconds.class) {
                    fld.set(this, getSeconds(propName));
                } else if (type == TakipiVersion.class) {
                    fld.set(this, getVersion(propName));
                } else if (type == Set.class) {
                    Type genericType = getGenericType(fld);
                    if (genericType == String.class) {
                        fld.set(this, getStringSet(propName));
                    } else {
                        converted = false;
                    }
                } else if (type == List.class) {
                    Type genericType = getGenericType(fld);
                    if (genericType == Integer.class) {
                        fld.set(this, getIntList(propName));
                    } else if (genericType == String.class) {
                        fld.set(this, getStringList(propName));
                    } else {
                        converted = false;
                    }
                } else if (type == Map.class) {
                    // Map values come from ';'-separated "key=value" items split at the first '='.
                    // For Map<String,String>, "a=1;b=x=y" gives {a=1, b=x=y}. Items without '='
                    // are dropped, and a repeated key keeps its last value.
                    Type[] genericTypes = getGenericTypes(fld);
                    if (genericTypes != null && genericTypes[0] == String.class && genericTypes[1] == String.class) {
                        List<String> stringPairs = getStringList(propName);
                        Map<String, String> stringMap = new HashMap<String, String>();
                        for (String stringPair : stringPairs) {
                            int sepIndex = stringPair.indexOf('=');
                            if (sepIndex == -1) {
                                continue;
                            }
                            String key1 = stringPair.substring(0, sepIndex);
                            String value = stringPair.substring(sepIndex + 1);
                            stringMap.put(key1, value);
                        }
                        fld.set(this, stringMap);
                    } else if (genericTypes != null && genericTypes[0] == String.class && genericTypes[1] == Integer.class) {
                        List<String> stringPairs = getStringList(propName);
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        for (String stringPair : stringPairs) {
                            int sepIndex = stringPair.indexOf('=');
                            if (sepIndex == -1) {
                                continue;
                            }
                            String key1 = stringPair.substring(0, sepIndex);
                            // A non-numeric value throws, abandoning the whole map for this key,
                            // so the field keeps its earlier value.
                            Integer value = Integer.valueOf(stringPair.substring(sepIndex + 1));
                            map.put(key1, value);
                        }
                        fld.set(this, map);
                    } else if (genericTypes != null && genericTypes[0] == String.class && genericTypes[1] == Long.class) {
                        List<String> stringPairs = getStringList(propName);
                        Map<String, Long> map = new HashMap<String, Long>();
                        for (String stringPair : stringPairs) {
                            int sepIndex = stringPair.indexOf('=');
                            if (sepIndex == -1) {
                                continue;
                            }
                            String key1 = stringPair.substring(0, sepIndex);
                            Long value = Long.valueOf(stringPair.substring(sepIndex + 1));
                            map.put(key1, value);
                        }
                        fld.set(this, map);
                    } else {
                        converted = false;
                    }
                } else if (type == Pattern.class) {
                    fld.set(this, getPattern(propName));
                } else if (type.isEnum()) {
                    String str = getString(propName);
                    boolean enumTypeFound = false;
                    for (Object enumeration : type.getEnumConstants()) {
                        if (enumeration.toString().equals(str)) {
                            fld.set(this, enumeration);
                            enumTypeFound = true;
                            break;
                        }
                    }

                    if (!enumTypeFound) {
                        log(Level.ERROR, "Failed to resolve {} of enum type: {}", propName, type);
                    }
                } else {
                    converted = false;
                }

                if (!converted) {
                    log(Level.ERROR, "Can not convert config property {}. Property type is {}", propName, type);
                }
            } catch (NoSuchFieldException e) {
                log(Level.WARN, "{} appears in the properties file but has no corresponding field in the config class", propName);
            } catch (Exception e) {
                log(Level.ERROR, "Error setting reflective field/property " + propName, e);
            }
        }
    }

    // Touches only public, static, non-final fields that are still null after reflectiveSetFields.
    // Map, Set and List get immutable empty instances, and String gets "". Other null types, such
    // as an Integer, stay null and are reported as not defaultable. Primitive fields are never
    // null, so they are always skipped.
    private void initializeToDefaultForgottenFields(boolean shouldLog) {
        for (Field field : this.getClass().getFields()) {
            try {
                if (!Modifier.isStatic(field.getModifiers()) || !Modifier.isPublic(field.getModifiers())) {
                    continue;
                }

                if (field.get(this) != null) {
                    continue;
                }

                if (Modifier.isFinal(field.getModifiers())) {
                    continue;
                }

                boolean defaultExists = true;
                Class<?> type = field.getType();
                if (type.equals(Map.class)) {
                    field.set(this, Collections.emptyMap());
                } else if (type.equals(Set.class)) {
                    field.set(this, Collections.emptySet());
                } else if (type.equals(List.class)) {
                    field.set(this, Collections.emptyList());
                } else if (type.equals(String.class)) {
                    field.set(this, "");
                } else {
                    defaultExists = false;
                }

                // Defaults are applied even when logging is off; shouldLog only silences the
                // warnings.
                if (!shouldLog) {
                    continue;
                }

                if (defaultExists) {
                    log(Level.WARN, "Config property '{}' isn't found. Initialized to default.", field.getName());
                } else {
                    log(Level.WARN, "Config property '{}' isn't found. Couldn't initialize to default. Property type is {}.", field.getName(), type);
                }
            } catch (Exception e) {
                log(Level.ERROR, "Error accessing field " + field.getName(), e);
            }
        }
    }

    // Returns the first type argument, e.g. Integer for List<Integer>, or null for a raw type.
    private Type getGenericType(Field fld) {
        Type[] genericTypes = getGenericTypes(fld);
        if (genericTypes == null) {
            return null;
        } else {
            return genericTypes[0];
        }
    }

    // Wildcards and type variables come back as their own Type objects, so List<? extends String>
    // never equals String.class in the callers.
    private Type[] getGenericTypes(Field fld) {
        Type type = fld.getGenericType();
        if (type instanceof ParameterizedType) {
            ParameterizedType genericType = (ParameterizedType) type;

            return genericType.getActualTypeArguments();
        }

        return null;
    }

    // Read once, in the constructor; true starts the reloader thread and registers this instance.
    protected boolean shouldReloadOnChange() {
        return false;
    }

    // When true and no loader succeeded, missing-field warnings are suppressed; defaults are still
    // applied.
    protected boolean shouldIgnoreAbsentConfig() {
        return false;
    }

    // The reload path reapplies only the keys present; unlike initialize, it does not reset null
    // fields to defaults.
    protected void update() {
        reflectiveSetFields();
    }

    // Fields are set from props first, then defaults fill whatever is still null, so loaded values
    // always win over these defaults.
    protected void initialize(List<ConfigLoader> foundLoaders) {
        boolean shouldLogForgottenFields = !foundLoaders.isEmpty() || !shouldIgnoreAbsentConfig();

        reflectiveSetFields();

        initializeToDefaultForgottenFields(shouldLogForgottenFields);
    }

    // Used both to collect loaders and in log messages, and called from the constructor before
    // subclass fields are set.
    protected abstract String getBaseFileName();

    // Affects every Config instance: for example, WARN hides this class's INFO and DEBUG messages
    // while WARN and ERROR still reach the logger.
    public static void overrideLogLevel(Level logLevelOverride) {
        Config.logLevelOverride = logLevelOverride;
    }

    // A message passes when no override is set or its level is at least the override, and it is
    // then still subject to the logger's own configuration. Levels other than ERROR, WARN, INFO
    // and DEBUG are never logged.
    private void log(Level logLevel, String message, Object... params) {
        if (Level.ERROR.equals(logLevel) && (logLevelOverride == null || (logLevelOverride != null && Level.ERROR.isGreaterOrEqual(logLevelOverride)))) {
            logger.error(message, params);
        } else if (Level.WARN.equals(logLevel) && (logLevelOverride == null || (logLevelOverride != null && Level.WARN.isGreaterOrEqual(logLevelOverride)))) {
            logger.warn(message, params);
        } else if (Level.INFO.equals(logLevel) && (logLevelOverride == null || (logLevelOverride != null && Level.INFO.isGreaterOrEqual(logLevelOverride)))) {
            logger.info(message, params);
        } else if (Level.DEBUG.equals(logLevel) && (logLevelOverride == null || (logLevelOverride != null && Level.DEBUG.isGreaterOrEqual(logLevelOverride)))) {
            logger.debug(message, params);
        }
    }

    // States for resolveExpr: outside a reference, just after a '$', and inside "${...}"
    // collecting a name.
    private static final int ENV_STATE_NONE = -1;
    private static final int ENV_STATE_ESCAPED = 0;
    private static final int ENV_STATE_IN_NAME = 1;
}
