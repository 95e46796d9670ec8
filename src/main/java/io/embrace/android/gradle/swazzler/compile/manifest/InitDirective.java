package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * Code inserted into constructors: "pre-super" before the super() call, "post-super" just after
 * it and "post-body" at the end. Each entry is optional and null when absent.
 */
@Deprecated
public class InitDirective
{

    final String preSuper;
    final String postSuper;
    final String postBody;


    InitDirective(final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        // All three entries are optional, and a missing one is null rather than an error.
        // ConstructorDirective reads the same map through this constructor before its own entries.
        this.preSuper = ObjectTypeDirective.getString(directive, "pre-super", false);
        this.postSuper = ObjectTypeDirective.getString(directive, "post-super", false);
        this.postBody = ObjectTypeDirective.getString(directive, "post-body", false);
    }

    public String getPreSuper()
    {
        return this.preSuper;
    }

    public String getPostSuper()
    {
        return this.postSuper;
    }

    public String getPostBody()
    {
        return this.postBody;
    }

}
