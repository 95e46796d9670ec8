package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * Directive for a class, named under the "class" key. It applies to the class itself and to its
 * subclasses.
 */
@Deprecated
public final class ClassDirective extends ObjectTypeDirective
{

    /**
     * Create a class directive from its raw map.
     *
     * @param manifest  Swazzle manifest the directive belongs to.
     * @param directive Raw directive map.
     * @throws SwazzleManifestException Malformed directive.
     */
    public ClassDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        // The class name is read from the required "class" key, so a map without it fails with
        // SwazzleManifestException.
        super(manifest, directive, "class");
    }

}
