package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of class and interface directives: the target type name (under the "class" or "interface"
 * key) plus its "init", "fields", "constructors" and "methods" entries. The three maps are empty,
 * never null, when their key is absent; getInit() is null then.
 */
@Deprecated
public abstract class ObjectTypeDirective
{

    private static final String FORMAT_TO_STRING = "{name=%s, fields=%s, constructors=%s, methods=%s}";

    final String name;
    final InitDirective init;
    final Map<String, FieldDirective> fields = new LinkedHashMap<>();
    final Map<String, ConstructorDirective> constructors = new LinkedHashMap<>();
    final Map<String, MethodDirective> methods = new LinkedHashMap<>();


    ObjectTypeDirective(final SwazzleManifest manifest, final Map<String, Object> directive, final String typeKey)
            throws SwazzleManifestException
    {
        // The required name sits under the caller's typeKey, which is "class" or "interface".
        this.name = getString(directive, typeKey, true);

        final Map<String, Object> initDirective = getMap(directive, "init");
        this.init = initDirective == null ? null : new InitDirective(initDirective);

        for (Map<String, Object> field : getList(directive, "fields"))
        {
            final FieldDirective fieldDirective = new FieldDirective(field);
            // LinkedHashMap keeps manifest order. A repeated name replaces the earlier value but
            // keeps the first position.
            this.fields.put(fieldDirective.getName(), fieldDirective);
        }

        // Constructors are keyed by descriptor and methods by name plus descriptor, so overloads
        // stay apart.
        for (Map<String, Object> constructor : getList(directive, "constructors"))
        {
            final ConstructorDirective constructorDirective = new ConstructorDirective(constructor);
            // If a descriptor repeats, only the last constructor directive for it is kept.
            this.constructors.put(constructorDirective.getSignature(), constructorDirective);
        }

        for (Map<String, Object> method : getList(directive, "methods"))
        {
            final MethodDirective methodDirective = new MethodDirective(method);
            // For example, name "build" with signature "()V" is stored under "build()V".
            this.methods.put(methodDirective.getName() + methodDirective.getSignature(), methodDirective);
        }
    }


    /**
     * Reads a string entry. An absent optional entry gives null; an absent required entry fails.
     */
    static String getString(final Map<String, Object> directive, final String key, final boolean required)
            throws SwazzleManifestException
    {
        final Object value = directive.get(key);
        if (value == null)
        {
            if (required)
            {
                throw new SwazzleManifestException(String.format("Directive entry {key=%s} is missing.", key));
            }
            return null;
        }
        // A present value that is not a String fails with ClassCastException, not
        // SwazzleManifestException.
        return (String) value;
    }


    @SuppressWarnings("unchecked")
    static Map<String, Object> getMap(final Map<String, Object> directive, final String key)
    {
        // This gives null when the key is absent. A value that is not a Map fails with
        // ClassCastException; its key and value types are not checked.
        return (Map<String, Object>) directive.get(key);
    }


    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> getList(final Map<String, Object> directive, final String key)
    {
        final Object value = directive.get(key);
        if (value == null)
        {
            // An absent list reads as empty, so callers loop without a null check.
            return Collections.emptyList();
        }
        // Elements are unchecked here. A non-map element fails with ClassCastException only when a
        // loop reads it.
        return (List<Map<String, Object>>) value;
    }


    /**
     * Get the name of the class or interface this directive targets.
     *
     * @return Fully qualified type name, e.g. "android.view.View$OnClickListener".
     */
    public String getName()
    {
        return this.name;
    }


    /**
     * Get the init directive applied to every constructor.
     *
     * @return Init directive, or null when the directive has no "init" entry.
     */
    public InitDirective getInit()
    {
        return this.init;
    }


    /**
     * Get the field directives.
     *
     * @return Field directives keyed by field name.
     */
    public Map<String, FieldDirective> getFields()
    {
        return this.fields;
    }


    /**
     * Get the constructor directives.
     *
     * @return Constructor directives keyed by JVM descriptor.
     */
    public Map<String, ConstructorDirective> getConstructors()
    {
        return this.constructors;
    }


    /**
     * Get the method directives.
     *
     * @return Method directives keyed by method name plus JVM descriptor.
     */
    public Map<String, MethodDirective> getMethods()
    {
        return this.methods;
    }

    @Override
    public String toString()
    {
        return String.format(FORMAT_TO_STRING, this.name, this.fields.keySet(),
                this.constructors.keySet(), this.methods.keySet());
    }

}
