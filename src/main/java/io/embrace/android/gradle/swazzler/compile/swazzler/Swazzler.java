/*
 * Rewrites Javassist classes according to a SwazzleManifest. A caller first gathers the matching
 * directives: getClassDirectives walks the class and its superclasses, and getInterfaceDirectives
 * checks the class's own interfaces. onPreSwazzleClass then adds a static $_classId and an
 * overriding $_getClassId method. swazzleClass applies each directive's fields, init code,
 * constructor edits and method wrappers, in that order. Each method wrapper starts with a guard
 * that reads the two members added by onPreSwazzleClass, so that call must come before any
 * swazzleClass call.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ConstructorDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.FieldDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InitDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.MethodDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.util.HashUtils;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Deprecated
public final class Swazzler
{

    final SwazzleManifest manifest;
    final ClassPool classPool;
    final Map<String, ClassDirective> classDirectives;
    final Map<String, InterfaceDirective> interfaceDirectives;

    final String methodSuffix;

    /**
     * Matches "$." followed by any run of capital letters, captured as the macro group; for
     * "$.METHOD(b)" the group is METHOD. A bare "$." captures an empty string, which hits the
     * unknown-macro branch in swazzleMethod.
     */
    static final Pattern SWAZZLE_METHOD_BODY_PATTERN = Pattern.compile("\\$\\.(?<macro>[A-Z]*)");
    static final String PATTERN_GROUP_MACRO = "macro";
    /**
     * Filled with the fully qualified class name so the method returns that class's own static id;
     * being an instance method, it is overridden in each swazzled subclass.
     */
    static final String METHOD_DEF_GET_CLASS_ID = "public long $_getClassId(){ return %s.$_classId; }";
    /**
     * Guard prepended to each wrapper; $$ passes all of the wrapper's arguments on. When the
     * object is an instance of a swazzled subclass, its $_getClassId returns the subclass id,
     * which differs from this class's $_classId, so the call goes straight to the renamed original
     * (or the super method) and the wrapper body is skipped.
     */
    static final String RETURN_SWAZZLE_INJECT_CHECK = "{ if ($_getClassId() != $_classId) { return %s($$); } }";
    static final String NO_RETURN_SWAZZLE_INJECT_CHECK = "{ if ($_getClassId() != $_classId) { %s($$); return; } }";


    /**
     * Create a new swazzler for swazzling class files.
     *
     * @param classPool     Javassist class pool.
     * @param swazzleManifest Swazzle manifest.
     */
    public Swazzler(final ClassPool classPool, final SwazzleManifest swazzleManifest)
    {
        Validate.notNull(classPool, "Class pool is null.");
        Validate.notNull(swazzleManifest, "Swazzle manifest is null.");

        this.classPool = classPool;
        this.manifest = swazzleManifest;
        this.classDirectives = this.manifest.getClasses();
        this.interfaceDirectives = this.manifest.getInterfaces();
        this.methodSuffix = this.manifest.getMethodSuffix();
    }


    /**
     * Get class directives for the given class and its super classes.
     *
     * @param clazz Class instance.
     * @return Class directives ordered in a list where the base
     * class is at index 0 and the last super class is at the last index.
     * @throws Exception General exception.
     */
    public List<ClassDirective> getClassDirectives(CtClass clazz)
            throws Exception
    {
        if (clazz == null)
        {
            throw new IllegalArgumentException("Input class is null.");
        }

        // Stack is a Vector, so push appends and the returned list keeps visit order: index 0 is
        // the nearest class with a directive, and later indices are further ancestors.
        final Stack<ClassDirective> directives = new Stack<>();

        // A do-while loop, so the input class itself is checked before any superclass. The loop
        // ends when getSuperclass returns null above java.lang.Object, and a superclass missing
        // from the pool makes getSuperclass throw.
        do
        {
            ClassDirective directive = this.classDirectives.get(clazz.getName());
            if (directive != null)
            {
                directives.push(directive);
            }
        } while ((clazz = clazz.getSuperclass()) != null);


        return directives;
    }


    /**
     * Get the interface directives for the specified class.
     *
     * @param clazz Class instance.
     * @return List of interface directives.
     * @throws Exception General exception.
     */
    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz)
            throws Exception
    {
        if (clazz == null)
        {
            throw new IllegalArgumentException("Input class is null.");
        }

        final List<InterfaceDirective> directives = new ArrayList<>();
        // Only interfaces listed directly by this class are checked; interfaces reached through
        // superclasses or superinterfaces are not, and the result keeps declaration order.
        for (CtClass iface : clazz.getInterfaces())
        {
            InterfaceDirective directive = this.interfaceDirectives.get(iface.getName());
            if (directive != null)
            {
                directives.add(directive);
            }
        }

        return directives;
    }


    /**
     * Swazzle a class by applying swazzle directives to either a class or an interface instance.
     *
     * @param clazz     Class instance.
     * @param directive Swazzle directive.
     * @throws Exception General exception.
     */
    public void swazzleClass(CtClass clazz, ObjectTypeDirective directive)
            throws Exception
    {
        if (clazz == null)
        {
            throw new IllegalArgumentException("Input class is null.");
        }

        if (directive == null)
        {
            throw new IllegalArgumentException("Directive is null.");
        }

        final InitDirective initDirective = directive.getInit();

        // Apply changes to fields first. We must make all of our new
        // field variables available before modifying constructors/methods.
        for (FieldDirective fieldDirective : directive.getFields().values())
        {
            this.swazzleField(clazz, fieldDirective);
        }

        if (initDirective != null)
        {
            this.swazzleInit(clazz, initDirective);
        }

        // Constructor directives are applied after the init directive; because Javassist's
        // insertBefore places code at the start, a constructor directive's preSuper code ends up
        // ahead of the init's preSuper code in the same constructor.
        for (ConstructorDirective constructorDirective : directive.getConstructors().values())
        {
            this.swazzleConstructor(clazz, constructorDirective);
        }

        for (MethodDirective methodDirective : directive.getMethods().values())
        {
            this.swazzleMethod(clazz, methodDirective);
        }
    }


    void swazzleField(CtClass clazz, FieldDirective directive)
            throws Exception
    {
        // The field type is looked up by name in the class pool, so a type the pool cannot find
        // makes get throw and stops the swazzle.
        clazz.addField(new CtField(this.classPool.get(directive.getType()), directive.getName(), clazz));
    }


    void swazzleInit(CtClass clazz, InitDirective directive)
            throws Exception
    {
        final String preSuper = directive.getPreSuper();
        final String postSuper = directive.getPostSuper();
        final String postBody = directive.getPostBody();

        // The same snippets go into each constructor returned by getConstructors. insertBefore
        // runs before the super() or this() call, insertBeforeBody runs just after it, and
        // insertAfter runs at the end of the body; a blank snippet is skipped.
        for (CtConstructor constructor : clazz.getConstructors())
        {
            if (!StringUtils.isBlank(preSuper))
            {
                constructor.insertBefore(preSuper);
            }
            if (!StringUtils.isBlank(postSuper))
            {
                constructor.insertBeforeBody(postSuper);
            }
            if (!StringUtils.isBlank(postBody))
            {
                constructor.insertAfter(postBody);
            }
        }
    }


    @SuppressWarnings("unchecked")
    void swazzleConstructor(CtClass clazz, ConstructorDirective directive)
            throws Exception
    {

        final CtConstructor constructor = clazz.getConstructor(directive.getSignature());
        final String preSuper = directive.getPreSuper();
        final String postSuper = directive.getPostSuper();
        final String postBody = directive.getPostBody();

        if (!StringUtils.isBlank(preSuper))
        {
            constructor.insertBefore(preSuper);
        }
        if (!StringUtils.isBlank(postSuper))
        {
            constructor.insertBeforeBody(postSuper);
        }
        if (!StringUtils.isBlank(postBody))
        {
            constructor.insertAfter(postBody);
        }

        final String body = directive.getBody();
        if (!StringUtils.isBlank(body))
        {
            constructor.setBody(CtNewConstructor.make(body, clazz), null);
        }
    }


    void swazzleMethod(final CtClass clazz, final MethodDirective directive)
            throws Exception
    {

        final CtMethod method = JavassistUtils.findDeclaredMethod(clazz, directive.getName(), directive.getSignature());
        String methodName;

        // When the lookup returns null, $.METHOD becomes super.<name>, so the wrapper calls the
        // inherited implementation instead of a renamed copy.
        if (method != null)
        {
            methodName = this.getNextSwazzledMethodName(clazz, method.getName());
            method.setName(methodName);
            // Making the renamed original private means subclasses cannot override it, so the
            // guard's direct call always reaches this class's copy.
            method.setModifiers(Modifier.setPrivate(method.getModifiers()));
        } else
        {
            methodName = "super." + directive.getName();
        }

        StringBuffer buffer = new StringBuffer();
        // Rebuilds the body with appendReplacement and appendTail; quoteReplacement keeps any $ in
        // the method name from being read as a group reference. With suffix "_sw" and no earlier
        // renames of onCreate, "$.METHOD(b)" becomes "onCreate_sw0(b)".
        Matcher matcher = SWAZZLE_METHOD_BODY_PATTERN.matcher(directive.getBody());

        while (matcher.find())
        {
            final String macro = matcher.group(PATTERN_GROUP_MACRO);
            if (macro == null)
            {
                throw new SwazzlerException(String.format("Null macro is method swazzle directive definition {class=%s, method=%s}.",
                        clazz.getName(), directive.getName()));
            }

            switch (macro)
            {
                case "METHOD":
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(methodName));
                    break;
                default:
                    throw new SwazzlerException(String.format(
                            "Unknown macro in method swazzle directive definition {macro=%s, class=%s, method=%s}.",
                            macro, clazz.getName(), directive.getName()
                    ));
            }
        }
        matcher.appendTail(buffer);

        CtMethod swazzledMethod = CtNewMethod.make(buffer.toString(), clazz);
        swazzledMethod.insertBefore(this.getSwazzleInjectCheck(swazzledMethod.getReturnType(), methodName));

        clazz.addMethod(swazzledMethod);
    }


    void onPreSwazzleClass(CtClass clazz)
            throws Exception
    {
        // Each swazzled class gets its own static long set to the CRC32 hash of its name; the
        // guard compares this value.
        final CtField classIdField = new CtField(this.classPool.get("long"), "$_classId", clazz);
        classIdField.setModifiers(java.lang.reflect.Modifier.STATIC);
        clazz.addField(classIdField, CtField.Initializer.constant(HashUtils.generateCrc32Hash(clazz.getName())));
        clazz.addMethod(CtNewMethod.make(String.format(METHOD_DEF_GET_CLASS_ID, clazz.getName()), clazz));
    }


    private String getSwazzleInjectCheck(final CtClass returnType, final String methodName)
    {
        String check;

        // A void return type selects the guard that returns nothing; every other type, primitive
        // or object, returns the result of the delegated call.
        if (returnType.equals(CtPrimitiveType.voidType))
        {
            check = String.format(NO_RETURN_SWAZZLE_INJECT_CHECK, methodName);
        } else
        {
            check = String.format(RETURN_SWAZZLE_INJECT_CHECK, methodName);
        }

        return check;
    }


    private String getNextSwazzledMethodName(final CtClass clazz, final String methodName)
    {
        if (clazz == null)
        {
            throw new IllegalArgumentException("Input class is null.");
        }
        if (StringUtils.isBlank(methodName))
        {
            throw new IllegalArgumentException("Input method Name is null or empty.");
        }

        // Counts declared methods whose names start with the method name plus the suffix to pick
        // the next free index. For example, with onCreate_sw0 and onCreate_sw1 already present,
        // the new name is onCreate_sw2.
        final long methodIndex = Arrays.stream(clazz.getDeclaredMethods())
                .filter(declaredMethod -> declaredMethod.getName().startsWith(String.format("%s%s", methodName, this.methodSuffix)))
                .count();

        return String.format("%s%s%d", methodName, this.methodSuffix, methodIndex);
    }

}
