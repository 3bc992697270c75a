/*
 * Generates a wrapper class for a concrete class by letting registered filters rewrite its public
 * methods. wrapClass visits each public method from getMethods except static or final ones and
 * asks every filter, through getGenerators, for a method generator. Only when some filter answers
 * does ClassWrapperContext create the shared ClassGenerator, which then receives the public
 * constructors and each rewritten method in turn. If no filter answers for any method, the
 * original class is returned and nothing is generated.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.ClassGenerator;
import com.belsanex.framework.ProxyClassGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ClassWrapper
{
    /**
     * Kept in registration order, which is also the order in which generators emit code for a
     * method.
     */
    protected    List<IClassWrapperFilter>         filters;
    protected    ClassLoader                       classLoader;

    /**
     * Holds the one ClassGenerator shared by all methods of a single wrapClass call; it stays null
     * until the first method that a filter accepts.
     */
    public class ClassWrapperContext
    {
        public ClassGenerator classGenerator;

        public void begin(Class<?> originalClass)
        {
            // Repeat calls do nothing, so processMethod can call begin for every accepted method.
            if (classGenerator != null) return;
            // For com.x.Foo the name is ProxyClassGenerator.basePackage followed by
            // com.x.Foo$$ClassWrapper$0.
            String className = ProxyClassGenerator.basePackage + originalClass.getName() + "$$ClassWrapper$0";
            // Uses the loader given to ClassWrapper, or the original class's own loader when that
            // was null.
            classGenerator = new ClassGenerator(className, originalClass, null, classLoader == null ? originalClass.getClassLoader() : classLoader);
            
            Constructor<?>[] cons = originalClass.getConstructors();
            // Each public constructor gets a matching wrapper; a class with no public constructor
            // gets one added public constructor instead.
            if (cons != null && cons.length != 0)
            {
                for (Constructor<?> con : cons)
                {
                    classGenerator.beginConstructorWrapper(con);
                    classGenerator.invokeConstructorWrapper(con);
                    classGenerator.endConstructorWrapper(con);
                }
            }
            else
            {
                classGenerator.addPublicConstructor(null);
            }
        }

        public Class<?> end(Class<?> originalClass)
        {
            // Null means no method was accepted, so the original class is handed back.
            if (classGenerator == null) return originalClass;
            // Post filters run before end, so members they add, such as the static fields and $W
            // methods from InvocationInterceptorWrapperFilter, become part of the class.
            classGenerator.processPostFilters();
            classGenerator.end();
            return classGenerator.loadClass();
        }
    }
    
    public ClassWrapper(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
        this.filters = new ArrayList<IClassWrapperFilter>();
    }

    public void addFilter(IClassWrapperFilter filter)
    {
        this.filters.add(filter);
    }

    /**
     * Returns null rather than an empty list when no filter answers, and processMethod then leaves
     * the method alone.
     */
    protected List<IClassWrapperMethodGenerator> getGenerators(Method method)
    {
        List<IClassWrapperMethodGenerator> gens = null;
        for (IClassWrapperFilter filter : filters)
        {
            IClassWrapperMethodGenerator gen = filter.filterMethod(method);
            if (gen == null) continue;
            if (gens == null) gens = new ArrayList<IClassWrapperMethodGenerator>();
            gens.add(gen);
        }
        return gens;
    }

    protected void processMethod(ClassWrapperContext ctx, Class<?> originalClass, Method method) throws Exception
    {
        List<IClassWrapperMethodGenerator> gens = getGenerators(method);
        if (gens == null) return;
        ctx.begin(originalClass);
        ClassGenerator cg = ctx.classGenerator;
        cg.beginPublicMethodWithAnnotation(method);
        for (IClassWrapperMethodGenerator gen : gens)
            gen.generateMethodWrapperBefore(cg, method);

        // Every generator gets the around step; if any returns true the default call through
        // invokeMethodWrapper is skipped, so the body relies on that generator to emit the call.
        boolean hasAround = false;
        for (IClassWrapperMethodGenerator gen : gens)
        {
            if (gen.generateMethodWrapperAround(cg, method))
            {
                hasAround = true;
            }
        }
        if (!hasAround) cg.invokeMethodWrapper(method);

        for (IClassWrapperMethodGenerator gen : gens)
            gen.generateMethodWrapperAfter(cg, method);
        cg.endMethod(0, 0);
    }

    public Class<?> wrapClass(Class<?> originalClass) throws Exception
    {
        // With no filters nothing can match, so generation is skipped.
        if (filters.size() == 0) return originalClass;
        int modfiers = originalClass.getModifiers();
        // Abstract classes and interfaces are returned unwrapped.
        if (Modifier.isAbstract(modfiers) || Modifier.isInterface(modfiers)) return originalClass;

        ClassWrapperContext ctx = new ClassWrapperContext();
        for (Method method : originalClass.getMethods())
        {
            modfiers = method.getModifiers();
            // Static and final methods are never passed to the filters.
            if (Modifier.isStatic(modfiers) || Modifier.isFinal(modfiers)) continue;
            processMethod(ctx, originalClass, method);
        }
        return ctx.end(originalClass);
    }
}
