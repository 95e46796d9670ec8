package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A method to wrap: its "name", JVM descriptor ("signature") and the Java source of the wrapper
 * ("body"), where $.METHOD stands for the original method.
 */
@Deprecated
public final class MethodDirective
{

    final String name;
    final String signature;
    final String body;


    MethodDirective(final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        // All three entries are required. A method directive missing any of them makes the
        // enclosing class or interface directive fail.
        this.name = ObjectTypeDirective.getString(directive, "name", true);
        this.signature = ObjectTypeDirective.getString(directive, "signature", true);
        this.body = ObjectTypeDirective.getString(directive, "body", true);
    }

    public String getName()
    {
        return this.name;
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
