package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * Init code for the one constructor whose JVM descriptor is "signature", plus an optional "body"
 * that replaces the constructor body.
 */
@Deprecated
public final class ConstructorDirective extends InitDirective
{

    final String signature;
    final String body;


    ConstructorDirective(final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        super(directive);
        // The signature is required because it keys the owner's constructors map. A missing one
        // fails the enclosing type directive as well.
        this.signature = ObjectTypeDirective.getString(directive, "signature", true);
        // This entry is optional and is null when absent.
        this.body = ObjectTypeDirective.getString(directive, "body", false);
    }

    public String getSignature()
    {
        return this.signature;
    }

    public String getBody()
    {
        return this.body;
    }

}
