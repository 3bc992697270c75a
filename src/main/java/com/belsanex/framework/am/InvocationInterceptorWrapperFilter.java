/*
 * Routes calls of matching methods through a chain of InvocationInterceptor objects. filterMethod
 * picks the registered interceptor generators whose match accepts the method and gives them to a
 * MethodGenerator, whose around step emits a body that builds a ProxyMethodInvocation from this,
 * the boxed arguments and a per-method static MethodInvocationInfo field, then returns the result
 * of proceed. A post filter adds that field and a companion method named with the $W suffix, and a
 * class-init filter, given the loaded class, fills the field with the interceptors and an invoke
 * proxy for the companion method, which ends the chain.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.ClassGenerator;
import com.belsanex.framework.ProxyClassGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class InvocationInterceptorWrapperFilter implements IClassWrapperFilter
{
    /**
     * Appended to a wrapped method's name to form the companion method that the chain finally
     * calls; save becomes save$W.
     */
    public static final String METHOD_PROXY_SUFFIX      = "$W";

    /**
     * Adds the public static MethodInvocationInfo field that the generated body reads, and a
     * public final companion method whose body is the call invokeMethodWrapper emits.
     */
    public static class StaticFieldFilter implements ClassGenerator.IPostFilter
    {
        private String fieleName;
        private Method method;
        public StaticFieldFilter(String fieleName, Method method)
        {
            this.fieleName = fieleName;
            this.method = method;
        }

        @Override
        public void postFilter(ClassGenerator cg)
        {
            cg.addAnyField(Modifier.PUBLIC | Modifier.STATIC, fieleName, ClassGenerator.getTypeSignature(MethodInvocationInfo.class), null, null);
            cg.beginPublicFinalMethod(method.getName() + METHOD_PROXY_SUFFIX, method.getParameterTypes(), method.getReturnType(), method.getExceptionTypes());
            cg.invokeMethodWrapper(method);
            cg.endMethodWrapper(method);
        }
    }

    /**
     * Runs with the generated Class and connects the prebuilt MethodInvocationInfo to it.
     */
    public static class StaticFieldInitFilter implements ClassGenerator.IClassInitFilter
    {
        private String fieleName;
        private MethodInvocationInfo mvi;
        private Method method;

        public StaticFieldInitFilter(String fieleName, MethodInvocationInfo mvi, Method method)
        {
            this.fieleName = fieleName;
            this.mvi = mvi;
            this.method = method;
        }

        @Override
		public void filterClass(ClassGenerator cg, Class<?> clazz)
        {
            try
            {
                // The field and the companion method are found by the names StaticFieldFilter gave
                // them, so both sides must build the names the same way.
                Field field = clazz.getField(fieleName);
                // The invoke proxy targets the $W method, so the last proceed in the chain calls
                // that method and not the rewritten one.
                mvi.invokeProxy = ProxyClassGenerator.generate(clazz.getMethod(method.getName() + METHOD_PROXY_SUFFIX, method.getParameterTypes()));
                // The field is static, so the receiver argument is null.
                field.set(null, mvi);
            }
            catch (Exception e)
            {
                // Exceptions are printed and not rethrown, which leaves the field unset; Errors
                // are rethrown.
                e.printStackTrace();
            }
            catch (Error err)
            {
                throw err;
            }
        }
    }

    public static class MethodGenerator implements IClassWrapperMethodGenerator
    {
        /**
         * Filled by filterMethod with the matching interceptor generators, in registration order.
         */
        public List<IInvocationInterceptorGenerator> generators = new ArrayList<IInvocationInterceptorGenerator>();

        @Override
        public boolean generateMethodWrapperBefore(ClassGenerator cg, Method method) throws Exception
        {
            // The before and after steps add nothing; the whole call happens inside the around
            // step.
            return false;
        }

        @Override
        public boolean generateMethodWrapperAround(ClassGenerator cg, Method method) throws Exception
        {
            List<InvocationInterceptor> ins = new ArrayList<InvocationInterceptor>();
            // The class-local index keeps the field name unique per method in the class; index 3
            // gives am$mvi$3.
            int localIndex = cg.nextClassLocal();
            String fieldName = "am$mvi$" + localIndex;

            // return new ProxyMethodInvocation(this, args, am$mvi$N).proceed();
            cg.newObject(ProxyMethodInvocation.class);
            cg.dup();
            cg.loadThis();
            // Leaves the arguments on the stack as the Object[] that the constructor signature
            // below expects.
            cg.boxAllParameters(method);
            cg.loadStaticField(fieldName, null, MethodInvocationInfo.class);
            cg.callConstructor(ProxyMethodInvocation.class, new Class[] { Object.class, Object[].class, MethodInvocationInfo.class });
            cg.callVirt(ProxyMethodInvocation.class, "proceed", null, Object.class);
            Class<?> retType = method.getReturnType();
            // A void method discards the result of proceed; otherwise the Object is passed through
            // unbox and returned as the declared return type.
            if(retType == void.class)
            {
                cg.pop();
                cg.ret();
            }
            else
            {
                cg.unbox(retType);
                cg.ret(retType);
            }

            MethodInvocationInfo mvi = new MethodInvocationInfo();
            mvi.method = method;
            // One interceptor per matching generator, in the same order; ProxyMethodInvocation
            // runs index 0 first.
            for (IInvocationInterceptorGenerator gen : generators)
                ins.add(gen.generateInvocationInterceptor(method));
            mvi.interceptors = ins.toArray(new InvocationInterceptor[0]);

            // The field and companion method are added at post-filter time, and the field is
            // filled only after the class is loaded.
            cg.addPostFilter(new StaticFieldFilter(fieldName, method));
            cg.addClassInitFilter(new StaticFieldInitFilter(fieldName, mvi, method));
            // True tells ClassWrapper that this generator emitted the call itself.
            return true;
        }

        @Override
        public boolean generateMethodWrapperAfter(ClassGenerator cg, Method method) throws Exception
        {
            return false;
        }
    }

    public List<IInvocationInterceptorGenerator> interceptorGenerators = new ArrayList<IInvocationInterceptorGenerator>();

    @Override
    public IClassWrapperMethodGenerator filterMethod(Method method)
    {
        // With no registered generators this filter accepts no method.
        if (interceptorGenerators.size() == 0) return null;
        MethodGenerator mg = new MethodGenerator();
        for (IInvocationInterceptorGenerator gen : interceptorGenerators)
        {
            if (gen.match(method)) mg.generators.add(gen);
        }

        // Returning null makes ClassWrapper skip this filter for the method.
        if (mg.generators.size() == 0) return null;
        return mg;
    }

    public void addInvocationInterceptorGenerator(IInvocationInterceptorGenerator gen)
    {
        interceptorGenerators.add(gen);
    }
}
