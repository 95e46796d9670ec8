package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * Directive for an interface, named under the "interface" key. It applies to classes that declare
 * the interface directly.
 */
@Deprecated
public final class InterfaceDirective extends ObjectTypeDirective
{

    /**
     * Create an interface directive from its raw map.
     *
     * @param manifest  Swazzle manifest the directive belongs to.
     * @param directive Raw directive map.
     * @throws SwazzleManifestException Malformed directive.
     */
    public InterfaceDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        // The interface name is read from the required "interface" key, so a map without it fails
        // with SwazzleManifestException.
        super(manifest, directive, "interface");
    }

}
