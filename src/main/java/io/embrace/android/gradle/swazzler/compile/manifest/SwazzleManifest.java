/*
 * Collects swazzle directives into two maps keyed by name, one for class directives and one for
 * interface directives, together with the method suffix from the config and the build version.
 * buildManifest constructs the manifest, whose constructor rejects a blank suffix or version, and
 * then passes each entry of the configured directive list to register. register sorts each raw map
 * by its "class" and "interface" keys and stores a ClassDirective or InterfaceDirective built with
 * a reference back to this manifest. Swazzler later reads the maps and the suffix through the
 * getters.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import wellenia.BuildConfig;

@Deprecated
public final class SwazzleManifest
{

    /**
     * Static and shared by all instances; the timing messages below go through debug, which this
     * Logger writes at error level only when the Embrace log level is DEBUG.
     */
    private static final Logger<SwazzleManifest> logger = Logger.newLogger(SwazzleManifest.class);

    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    /**
     * Bit flags OR-ed together in getDirectiveType: class is bit 1, interface is bit 2, and 0
     * means no recognised key was found.
     */
    static final int DIRECTIVE_TYPE_UNKNOWN = 0;
    static final int DIRECTIVE_TYPE_CLASS = 1;
    static final int DIRECTIVE_TYPE_INTERFACE = 2;

    final String version;
    final String methodSuffix;
    /**
     * Keys are the names returned by the directives' getName, so registering the same name twice
     * keeps only the later directive.
     */
    final Map<String, ClassDirective> classes = new HashMap<>();
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();


    /**
     * Build a new swazzle manifest using the provided configuration.
     *
     * @param config Swazzle configuration.
     * @return Swazzle manifest.
     * @throws SwazzleManifestException Manifest build exception.
     */
    public static SwazzleManifest buildManifest(final Config config)
            throws SwazzleManifestException
    {
        long startTime = System.currentTimeMillis();

        SwazzleManifest manifest = new SwazzleManifest(config);
        // Registration follows list order and stops at the first directive that throws, so no
        // partly built manifest is returned.
        for (SwazzleDirective swazzleDirective : SwazzleDirectivesConfigKt.getSwazzleDirectives())
        {
            manifest.register(swazzleDirective.getDirective());
        }

        logger.debug("Loaded swazzling rules.");
        logger.debug(String.format("Swazzle manifest successfully built in %dms.", System.currentTimeMillis() - startTime));

        return manifest;
    }


    /**
     * Sets one bit for each key whose value is non-null and keeps the result only if exactly one
     * bit is set. For example, a map with both "class" and "interface" gives 1 | 2 = 3, whose bit
     * count is 2, so the result is UNKNOWN; a "class" key mapped to null counts as absent.
     */
    static int getDirectiveType(final Map<String, Object> directive)
    {
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;
        if (directive.get("class") != null)
        {
            directiveType = directiveType | DIRECTIVE_TYPE_CLASS;
        }
        if (directive.get("interface") != null)
        {
            directiveType = directiveType | DIRECTIVE_TYPE_INTERFACE;
        }

        return Integer.bitCount(directiveType) != 1 ? DIRECTIVE_TYPE_UNKNOWN : directiveType;
    }


    /**
     * Create a new swazzle manifest using a swazzle configuration.
     *
     * @param config Swazzle configuration.
     * @throws SwazzleManifestException Manifest build error.
     */
    public SwazzleManifest(final Config config)
            throws SwazzleManifestException
    {
        Validate.notNull(config, "Config is null.");

        // Both final fields are assigned before the checks; isBlank rejects null, empty and
        // whitespace-only values alike.
        this.methodSuffix = config.getSwazzlerMethodSuffix();
        this.version = BuildConfig.VERSION;

        if (StringUtils.isBlank(this.methodSuffix))
        {
            throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
        }
        if (StringUtils.isBlank(this.version))
        {
            throw new SwazzleManifestException("Swazzle version is null or blank.");
        }

    }


    /**
     * Register a new swazzle directive.
     *
     * @param directive Swazzle directive.
     * @throws SwazzleManifestException Manifest build error.
     */
    @SuppressWarnings("unchecked")
    public void register(final Map<String, Object> directive)
            throws SwazzleManifestException
    {

        if (directive == null)
        {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // Only a single-type result reaches a case; UNKNOWN falls through to default and is
        // reported as a manifest error rather than skipped.
        switch (getDirectiveType(directive))
        {
            case DIRECTIVE_TYPE_CLASS:
                final ClassDirective clazz = new ClassDirective(this, directive);
                this.classes.put(clazz.getName(), clazz);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                final InterfaceDirective iface = new InterfaceDirective(this, directive);
                this.interfaces.put(iface.getName(), iface);
                break;
            default:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }


    /**
     * Get class directives.
     *
     * @return A map of class directives where each key is the class name.
     */
    public Map<String, ClassDirective> getClasses()
    {
        return this.classes;
    }


    /**
     * Get interface directives.
     *
     * @return A map of interface directives where each key is the interface name.
     */
    public Map<String, InterfaceDirective> getInterfaces()
    {
        return this.interfaces;
    }

    public String getMethodSuffix()
    {
        return this.methodSuffix;
    }

    public String getVersion()
    {
        return this.version;
    }

    @Override
    public String toString()
    {
        return String.format(FORMAT_TO_STRING, this.methodSuffix, this.classes, this.interfaces);
    }

}
