package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A field to add: its "name" and its "type", a type name the class pool resolves (e.g. "long" or
 * "java.lang.String").
 */
@Deprecated
public final class FieldDirective
{

    final String name;
    final String type;


    FieldDirective(final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        // Both entries are required. The name keys the owner's fields map, so a repeated name
        // keeps only the last field.
        this.name = ObjectTypeDirective.getString(directive, "name", true);
        this.type = ObjectTypeDirective.getString(directive, "type", true);
    }

    public String getName()
    {
        return this.name;
    }

    public String getType()
    {
        return this.type;
    }

}
