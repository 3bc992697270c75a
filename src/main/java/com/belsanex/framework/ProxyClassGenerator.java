/*
 * Gives callers accessor objects that call a method, read or write a field, or create an instance,
 * using a class generated at run time for public members and a reflection wrapper for non-public
 * ones. Each generator names its class from basePackage, the declaring class, the member name and
 * a numbered "$Proxy$" suffix, builds it with ClassGenerator under the declaring class's loader,
 * loads it and returns a new instance. isGenerated recognises these names. generateClassWrapper
 * builds a wrapper class whose members an optional filter shapes through ordered callbacks.
 */
package com.belsanex.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ProxyClassGenerator {

	/**
	 * Prefix of every generated class name. It is public and mutable, so changing it alters the
	 * names given later and what isGenerated accepts, and an empty value switches off the prefix
	 * test.
	 */
	public static String basePackage = "com.belsanex.gen.";

	/**
	 * Matches by name only. "a.B$run$Proxy$1" passes because the seven characters before the last
	 * are "$Proxy$" and the last is a digit, so suffixes 0 to 9 all match. Names of 8 characters
	 * or fewer never match.
	 */
	public static boolean isGenerated(Class<?> cls)
	{
		String clsName = cls.getName();
		final int nameLen = clsName.length();
		if (nameLen <= 8) return false;
		if (clsName.regionMatches(nameLen - 8, "$Proxy$", 0, 7) &&
					(clsName.charAt(nameLen-1) >= '0' && clsName.charAt(nameLen-1) <= '9'))
			return true;
		// Suffix used by generateClassWrapper; at least one character must come before it.
		if (nameLen > 16 && clsName.endsWith("$$ClassWrapper$0")) return true;
		if (basePackage.isEmpty()) return false;
		return cls.getName().startsWith(basePackage);
	}

	/**
	 * Fallback for non-public methods. Access checks are lifted once at construction, and
	 * Method.invoke wraps any exception thrown by the target in InvocationTargetException.
	 */
	public static class ReflectInvokeProxy implements IInvokeProxy {

		private Method method;

		public ReflectInvokeProxy(Method method)
		{
			this.method = method;
			method.setAccessible(true);
		}

		@Override
		public Object invoke(Object obj, Object[] params) throws Throwable {
			return method.invoke(obj, params);
		}
	}

	public static class ReflectInvokeGetterProxy implements IInvokeGetterProxy {

		private Method method;

		public ReflectInvokeGetterProxy(Method method)
		{
			this.method = method;
			method.setAccessible(true);
		}

		@Override
		public Object invoke(Object obj) throws Exception
		{
			return method.invoke(obj);
		}
	}

	public static class ReflectInvokeSetterProxy implements IInvokeSetterProxy {

		private Method method;

		public ReflectInvokeSetterProxy(Method method)
		{
			this.method = method;
			method.setAccessible(true);
		}

		@Override
		public void invoke(Object obj, Object value) throws Exception
		{
			method.invoke(obj, value);
		}
	}

	/**
	 * Field.get boxes a primitive value, so an int field comes back as an Integer.
	 */
	public static class ReflectInvokeGetterFieldProxy implements IInvokeGetterProxy {

		private Field field;

		public ReflectInvokeGetterFieldProxy(Field field)
		{
			this.field = field;
			field.setAccessible(true);
		}

		@Override
		public Object invoke(Object obj) throws Exception
		{
			return field.get(obj);
		}

	}

	public static class ReflectInvokeSetterFieldProxy implements IInvokeSetterProxy {

		private Field field;

		public ReflectInvokeSetterFieldProxy(Field field)
		{
			this.field = field;
			field.setAccessible(true);
		}

		@Override
		public void invoke(Object obj, Object value) throws Exception
		{
			field.set(obj, value);
		}

	}

	/**
	 * Class.getMethod finds only public methods, inherited ones included, and throws
	 * NoSuchMethodException when none matches.
	 */
	@SuppressWarnings("unchecked")
	public static IInvokeProxy generate(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws Exception {
		return generate(clazz.getMethod(methodName, parameterTypes));
	}

	/**
	 * With the default prefix, method run of com.x.Task gets the class
	 * com.belsanex.gen.com.x.Task$run$Proxy$1. A non-public method gets a ReflectInvokeProxy and
	 * no class is built.
	 */
	@SuppressWarnings("unchecked")
	public static IInvokeProxy generate(Method m) throws Exception {
		if (!Modifier.isPublic(m.getModifiers()))
			return new ReflectInvokeProxy(m);
		final Class<?> thisClass = m.getDeclaringClass();
		final String className =
				new StringBuilder(String.valueOf(basePackage))
					.append(thisClass.getName())
					.append("$")
					.append(m.getName())
					.append("$Proxy$1").toString();

		ClassGenerator cg = new ClassGenerator(className, null, new Class[]{IInvokeProxy.class}, m.getDeclaringClass().getClassLoader());
		cg.addPublicConstructor(null);
		cg.beginPublicFinalMethod("invoke", new Class[]{Object.class, Object[].class}, Object.class, new Class[]{Exception.class});
		final Class[] parameterTypes = m.getParameterTypes();
		final int cnt = parameterTypes.length;
		cg.loadObjectParameter(0, thisClass);
		// unpack each element of the params array onto the stack
		for (int i = 0; i < cnt; ++ i)
		{
			// One params element is read per declared parameter, indices 0 to cnt - 1, so params
			// must hold at least as many elements as m declares.
			cg.loadObjectParameter(1, null);
			cg.loadArrayElementAsObject(i);
			cg.unbox(parameterTypes[i]);
		}
		cg.call(m);
		cg.returnObject(m);
		cg.endMethod(4 + cnt * 2, 3);
		cg.end();
		final Class<IInvokeProxy> proxyClass = cg.loadClass();
		return proxyClass.newInstance();
	}

	/**
	 * The generated newInstance calls clazz's constructor with an empty parameter list.
	 * "NewInstance" stands in the name where the other generators put a member name.
	 */
	@SuppressWarnings("unchecked")
	public static INewInstanceProxy generateNewInstance(Class<?> clazz) throws Exception {


		final String className =
				new StringBuilder(String.valueOf(basePackage))
					.append(clazz.getName())
					.append("$")
					.append("NewInstance")
					.append("$Proxy$0").toString();

		ClassGenerator cg = new ClassGenerator(className, null, new Class[]{INewInstanceProxy.class}, clazz.getClassLoader());
		cg.addPublicConstructor(null);
		cg.beginPublicFinalMethod("newInstance", new Class[]{}, Object.class, new Class[]{Exception.class});
		cg.newObject(clazz);
		cg.dup();
		cg.callConstructor(clazz, new Class[0]);
		cg.returnObject((Class)null);
		cg.endMethod(4, 3);
		cg.end();
		final Class<INewInstanceProxy> proxyClass = cg.loadClass();
		return proxyClass.newInstance();
	}

	/**
	 * Suffix 2 keeps this name apart from the invoke proxy for the same method, which uses 1.
	 * Likewise 3, 4 and 5 separate setter methods, field getters and field setters.
	 */
	@SuppressWarnings("unchecked")
	public static IInvokeGetterProxy generateGetter(Method m) throws Exception
	{
		if (!Modifier.isPublic(m.getModifiers()))
			return new ReflectInvokeGetterProxy(m);

		final Class<?> thisClass = m.getDeclaringClass();
		final String className =
				new StringBuilder(String.valueOf(basePackage))
					.append(thisClass.getName())
					.append("$")
					.append(m.getName())
					.append("$Proxy$2").toString();
		ClassGenerator cg = new ClassGenerator(className, null, new Class[]{IInvokeGetterProxy.class}, m.getDeclaringClass().getClassLoader());
		cg.addPublicConstructor(null);
		cg.beginPublicFinalMethod("invoke", new Class[]{Object.class}, Object.class, new Class[]{Exception.class});
		cg.loadObjectParameter(0, thisClass);
		cg.call(m);
		cg.returnObject(m);
		cg.endMethod(4, 3);
		cg.end();
		final Class<IInvokeGetterProxy> proxyClass = cg.loadClass();
		return proxyClass.newInstance();
	}

	@SuppressWarnings("unchecked")
	public static IInvokeSetterProxy generateSetter(Method m) throws Exception
	{
		if (!Modifier.isPublic(m.getModifiers()))
			return new ReflectInvokeSetterProxy(m);

		final Class<?> thisClass = m.getDeclaringClass();
		final String className =
			new StringBuilder(String.valueOf(basePackage))
				.append(thisClass.getName())
				.append("$")
				.append(m.getName())
				.append("$Proxy$3").toString();
		ClassGenerator cg = new ClassGenerator(className, null, new Class[]{IInvokeSetterProxy.class}, m.getDeclaringClass().getClassLoader());
		cg.addPublicConstructor(null);
		cg.beginPublicFinalMethod("invoke", new Class[]{Object.class, Object.class}, void.class, new Class[]{Exception.class});
		cg.loadObjectParameter(0, thisClass);
		cg.loadObjectParameter(1);
		// m must declare at least one parameter. For a no-argument method this index throws
		// ArrayIndexOutOfBoundsException before the class is loaded.
		cg.unbox(m.getParameterTypes()[0]);
		cg.call(m);
		cg.ret();
		cg.endMethod(5, 3);
		cg.end();
		final Class<IInvokeSetterProxy> proxyClass = cg.loadClass();
		return proxyClass.newInstance();
	}

	@SuppressWarnings("unchecked")
	public static IInvokeGetterProxy generateGetter(Field m) throws Exception
	{
		if (!Modifier.isPublic(m.getModifiers()))
			return new ReflectInvokeGetterFieldProxy(m);
		final Class<?> thisClass = m.getDeclaringClass();
		final String className =
				new StringBuilder(String.valueOf(basePackage))
					.append(thisClass.getName())
					.append("$")
					.append(m.getName())
					.append("$Proxy$4").toString();
		ClassGenerator cg = new ClassGenerator(className, null, new Class[]{IInvokeGetterProxy.class}, m.getDeclaringClass().getClassLoader());
		cg.addPublicConstructor(null);
		cg.beginPublicFinalMethod("invoke", new Class[]{Object.class}, Object.class, new Class[]{Exception.class});
		cg.loadObjectParameter(0, thisClass);
		cg.loadField(m);
		cg.returnObject(m.getType());
		cg.endMethod(4, 3);
		cg.end();
		final Class<IInvokeGetterProxy> proxyClass = cg.loadClass();
		return proxyClass.newInstance();
	}

	/**
	 * Class.getField finds only public fields, so generateSetter takes the generated path here,
	 * never the reflection fallback.
	 */
	public static IInvokeSetterProxy generateFieldSetter(Class<?> clazz, String fieldName) throws Exception
	{
		return generateSetter(clazz.getField(fieldName));
	}

	public static IInvokeGetterProxy generateFieldGetter(Class<?> clazz, String fieldName) throws Exception
	{
		return generateGetter(clazz.getField(fieldName));
	}

	@SuppressWarnings("unchecked")
	public static IInvokeSetterProxy generateSetter(Field m) throws Exception
	{
		if (!Modifier.isPublic(m.getModifiers()))
			return new ReflectInvokeSetterFieldProxy(m);
		final Class<?> thisClass = m.getDeclaringClass();
		final String className =
				new StringBuilder(String.valueOf(basePackage))
					.append(thisClass.getName())
					.append("$")
					.append(m.getName())
					.append("$Proxy$5").toString();
		ClassGenerator cg = new ClassGenerator(className, null, new Class[]{IInvokeSetterProxy.class}, m.getDeclaringClass().getClassLoader());
		cg.addPublicConstructor(null);
		cg.beginPublicFinalMethod("invoke", new Class[]{Object.class, Object.class}, void.class, new Class[]{Exception.class});
		cg.loadObjectParameter(0, thisClass);
		cg.loadObjectParameter(1);
		cg.unbox(m.getType());
		cg.storeField(m);
		cg.ret();
		cg.endMethod(5, 3);
		cg.end();
		final Class<IInvokeSetterProxy> proxyClass = cg.loadClass();
		return proxyClass.newInstance();
	}

	/**
	 * thisClass is passed where the other generators pass null. A present filter is called in a
	 * fixed order: preFilter, filterConstructor for each public constructor, filterField for each
	 * public field, filterMethod for each public method, then postFilter. All of these run before
	 * the class is ended and loaded. With no filter, only constructors are added.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<? extends T> generateClassWrapper(Class<T> thisClass, Class<?>[] interfaces, ClassGenerator.IFilter filter) throws Exception
	{
		final String className =
				new StringBuilder(String.valueOf(basePackage))
					.append(thisClass.getName())
					.append("$$ClassWrapper$0").toString();
		ClassGenerator cg = new ClassGenerator(className, thisClass, interfaces, thisClass.getClassLoader());
		if (filter != null)
			filter.preFilter(cg);
		Constructor<?>[] ctors = thisClass.getConstructors();
		// With no public constructors, a single public constructor is added unless
		// filterConstructor(cg, null) returns true. Likewise, a true result below skips wrapping
		// that constructor.
		if (ctors == null || ctors.length == 0)
		{
			if (filter == null || !filter.filterConstructor(cg, null))
				cg.addPublicConstructor(null);
		}
		else
		{
			for (Constructor<?> ctor : ctors)
			{
				if (filter == null || !filter.filterConstructor(cg, ctor))
				{
					cg.beginConstructorWrapper(ctor);
					cg.invokeConstructorWrapper(ctor);
					cg.endConstructorWrapper(ctor);
				}
			}
		}

		if (filter != null)
		{
			for (Field field : thisClass.getFields())
			{
				filter.filterField(cg, field);
			}
			for (Method method : thisClass.getMethods())
			{
				filter.filterMethod(cg, method);
			}
		}
		if (filter != null)
			filter.postFilter(cg);
		cg.end();
		return cg.loadClass();
	}
}
