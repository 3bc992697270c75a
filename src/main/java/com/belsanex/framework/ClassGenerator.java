/*
 * Builds a new JVM class in memory with ASM and loads it. A ClassGenerator owns one ClassWriter,
 * which its constructor starts, and one current MethodVisitor. The Class-based begin*Method calls
 * open a method and record whether it is static and how many parameters it has. The instruction
 * helpers (load, box, unbox, call, field, label, return) then write into that method until
 * endMethod closes it. Static helpers turn reflected classes, methods and constructors into ASM
 * internal names and descriptors, and copy reflected annotation values onto generated members.
 * After end(), loadClass defines the bytes in a fresh ProxyClassLoader and runs any class-init
 * filters once.
 */
package com.belsanex.framework;

import com.belsanex.AssertionFailedException;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds exactly one open method at a time in methodVisitor, so methods must be built one after
 * another: begin, emit instructions, endMethod, and only then begin the next one.
 */
public class ClassGenerator
{
    /**
     * Class loader used only to turn generated bytes into a Class; each loadClass call creates a
     * new one, so every generated class lives in its own loader.
     */
    public static class ProxyClassLoader extends ClassLoader
    {
        public ProxyClassLoader(ClassLoader parentLoader)
        {
            // A null parent falls back to the loader that loaded this framework, so generated
            // classes can still see the framework's own types.
            super(parentLoader == null ? ProxyClassLoader.class
                    .getClassLoader() : parentLoader);
        }

        /**
         * Defines the class from the whole byte array and links it before returning; the unchecked
         * cast lets callers pick T, and no check is made that it matches.
         */
        public <T> Class<T> defineClass(String name, byte[] data)
        {
            Class<T> cls = (Class<T>) super.defineClass(name, data, 0,
                    data.length);
            super.resolveClass(cls);
            return cls;
        }
    }

    /**
     * Turns a dotted binary name into the slash form ASM expects, e.g. "a.b.C" becomes "a/b/C";
     * nested names keep their '$'.
     */
    public static String getInternalName(String clazz)
    {
        return clazz.replace('.', '/');
    }

    /**
     * Arrays need descriptor form as their internal name, so String[] gives "[Ljava/lang/String;"
     * and int[][] gives "[[I"; other classes just swap dots for slashes.
     */
    public static String getInternalName(Class<?> clazz)
    {
        if (clazz.isArray())
        {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            addTypeSignature(sb, clazz.getComponentType());
            return sb.toString();
        }
        else
            return clazz.getName().replace('.', '/');
    }

    /**
     * Writes a public no-argument constructor that only calls the parent's no-argument
     * constructor, so the parent must have one the generated class can reach.
     */
    public static void generateEmptyPublicConstructor(ClassWriter cw,
            Class<?> parent)
    {
        // generate default constructor for the generated class
        if (parent == null)
            parent = Object.class;

        // Bytecode written: ALOAD 0, INVOKESPECIAL parent.<init>()V, RETURN; one stack slot and
        // one local (this) are enough, which is why visitMaxs gets 1 and 1.
        MethodVisitor mv;
        {
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0); // push this to the stack
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, getInternalName(parent),
                    "<init>", "()V");
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(1, 1);
            mv.visitEnd();
        }
    }

    /**
     * Same as the static helper but writes into this generator's class; null still means Object.
     */
    public void addPublicConstructor(Class<?> parent)
    {
        generateEmptyPublicConstructor(classWriter, parent);
    }

    /**
     * Picks the shortest instruction that pushes the int: -1 to 5 use ICONST_*, the byte range
     * uses BIPUSH, the short range SIPUSH, and anything larger goes through the constant pool with
     * LDC. For example 3 gives ICONST_3, 100 gives BIPUSH, 1000 gives SIPUSH, 70000 gives LDC.
     */
    public static void loadInt(MethodVisitor mv, int i)
    {
        switch (i)
        {
        case -1:
            mv.visitInsn(Opcodes.ICONST_M1);
            break;

        case 0:
            mv.visitInsn(Opcodes.ICONST_0);
            break;

        case 1:
            mv.visitInsn(Opcodes.ICONST_1);
            break;

        case 2:
            mv.visitInsn(Opcodes.ICONST_2);
            break;

        case 3:
            mv.visitInsn(Opcodes.ICONST_3);
            break;

        case 4:
            mv.visitInsn(Opcodes.ICONST_4);
            break;

        case 5:
            mv.visitInsn(Opcodes.ICONST_5);
            break;

        default:
            if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE)
                mv.visitIntInsn(Opcodes.BIPUSH, i);
            else if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE)
                mv.visitIntInsn(Opcodes.SIPUSH, i);
            else
                mv.visitLdcInsn(i);
            break;
        }
    }

    /**
     * Expects the primitive value on top of the stack and replaces it with its wrapper through the
     * wrapper's static valueOf. Void and reference types match no branch, so nothing is written
     * for them.
     */
    public static void generateBoxForPrimitive(MethodVisitor mv, Class<?> clazz)
    {
        if (clazz == Integer.TYPE)
        {
            mv
                    .visitMethodInsn(Opcodes.INVOKESTATIC,
                            "java/lang/Integer", "valueOf",
                            "(I)Ljava/lang/Integer;");
        }
        else if (clazz == Short.TYPE)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Short",
                    "valueOf", "(S)Ljava/lang/Short;");
        }
        else if (clazz == Byte.TYPE)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Byte",
                    "valueOf", "(B)Ljava/lang/Byte;");
        }
        else if (clazz == Long.TYPE)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long",
                    "valueOf", "(J)Ljava/lang/Long;");
        }
        else if (clazz == Boolean.TYPE)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean",
                    "valueOf", "(Z)Ljava/lang/Boolean;");
        }
        else if (clazz == Float.TYPE)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Float",
                    "valueOf", "(F)Ljava/lang/Float;");
        }
        else if (clazz == Double.TYPE)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Double",
                    "valueOf", "(D)Ljava/lang/Double;");
        }
        else if (clazz == Character.TYPE)
        {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Character",
                    "valueOf", "(C)Ljava/lang/Character;");
        }
    }

    public void boxForPrimitive(Class<?> clazz)
    {
        generateBoxForPrimitive(methodVisitor, clazz);
    }

    // variable handle here
    public void localVar(int inst, int index)
    {
        methodVisitor.visitVarInsn(inst, index);
    }

    /**
     * Pushes the reference parameter at the given slot index with no cast.
     */
    public void loadObjectParameter(int index)
    {
        loadObjectParameter(index, null);
    }

    /**
     * Stack must hold an Object[] reference and an int index; both are replaced by the element.
     */
    public void loadArrayElementAsObject()
    {
        methodVisitor.visitInsn(Opcodes.AALOAD);
    }

    public void loadIntArrayElement()
    {
        methodVisitor.visitInsn(Opcodes.IALOAD);
    }

    /**
     * Stack must hold the int[] reference; the index is pushed here, then the element replaces
     * both.
     */
    public void loadIntArrayElement(int index)
    {
        loadConstInt(index);
        methodVisitor.visitInsn(Opcodes.IALOAD);
    }

    public void loadArrayElementAsObject(int index)
    {
        loadConstInt(index);
        methodVisitor.visitInsn(Opcodes.AALOAD);
    }

    public void loadThis()
    {
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    }

    /**
     * The index counts parameter slots, not parameters, so long and double arguments take two. For
     * instance methods slot 0 is this, so one is added: for a non-static (long a, int b), index 0
     * reaches a in slot 1 and index 2 reaches b in slot 3. isStaticMethod comes from the last
     * Class-based beginMethod call.
     */
    public void loadObjectParameter(int index, Class<?> clazz)
    {
        methodVisitor.visitVarInsn(Opcodes.ALOAD,
                index + (isStaticMethod ? 0 : 1));
        // A class other than null adds a CHECKCAST (skipped for Object), so the value can be used
        // as that type.
        if (clazz != null)
        {
            checkCast(clazz);
        }
    }

    /**
     * ILOAD also serves boolean, byte, char and short parameters, since the JVM keeps them as ints
     * in locals.
     */
    public void loadIntParameter(int index)
    {
        methodVisitor.visitVarInsn(Opcodes.ILOAD,
                index + (isStaticMethod ? 0 : 1));
    }

    public void loadLongParameter(int index)
    {
        methodVisitor.visitVarInsn(Opcodes.LLOAD,
                index + (isStaticMethod ? 0 : 1));
    }

    public void loadFloatParameter(int index)
    {
        methodVisitor.visitVarInsn(Opcodes.FLOAD,
                index + (isStaticMethod ? 0 : 1));
    }

    public void loadDoubleParameter(int index)
    {
        methodVisitor.visitVarInsn(Opcodes.DLOAD,
                index + (isStaticMethod ? 0 : 1));
    }

    /**
     * References pass through unchanged; only primitives are wrapped.
     */
    public void box(Class<?> clazz)
    {

        if (clazz.isPrimitive())
        {
            generateBoxForPrimitive(methodVisitor, clazz);
        }
    }

    public static void generateBox(MethodVisitor mv, Class<?> clazz)
    {
        if (clazz.isPrimitive())
        {
            generateBoxForPrimitive(mv, clazz);
        }
    }

    /**
     * Accepts any object on the stack and converts it to the given type, see
     * generateUnboxForParameter.
     */
    public void unbox(Class<?> clazz)
    {
        generateUnboxForParameter(methodVisitor, clazz);
    }

    /**
     * Returns the method's result as an Object, boxing primitives and using null for void.
     */
    public void returnObject(Method m)
    {
        returnObject(m.getReturnType());
    }

    public void pop()
    {
        methodVisitor.visitInsn(Opcodes.POP);
    }

    public void dup()
    {
        methodVisitor.visitInsn(Opcodes.DUP);
    }

    public void swap()
    {
        methodVisitor.visitInsn(Opcodes.SWAP);
    }

    public void ret()
    {
        methodVisitor.visitInsn(Opcodes.RETURN);
    }

    /**
     * Ends the method with ARETURN, so the generated method must return a reference. Void gives
     * null because there is no value on the stack; a primitive result is boxed first; a null type
     * returns whatever reference is already on the stack.
     */
    public void returnObject(Class<?> returnType)
    {
        if (returnType != null)
        {
            if (returnType == Void.TYPE)
                methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            else
                box(returnType);
        }

        methodVisitor.visitInsn(Opcodes.ARETURN);
    }

    /**
     * Non-static, so parameter loads will skip slot 0 for this.
     */
    public void beginPublicMethod(String name, Class<?>[] parameterTypes,
            Class<?> returnType, Class<?>[] exceptions)
    {
        beginMethod(Opcodes.ACC_PUBLIC, name, parameterTypes, returnType,
                exceptions);
    }

    public void beginPublicFinalMethod(String name, Class<?>[] parameterTypes,
            Class<?> returnType, Class<?>[] exceptions)
    {
        beginMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, name,
                parameterTypes, returnType, exceptions);
    }

    public void beginPublicStaticMethod(String name,
            Class<?>[] parameterTypes, Class<?> returnType, Class<?>[] exceptions)
    {
        beginMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name,
                parameterTypes, returnType, exceptions);
    }

    /**
     * Writes the one-letter JVM descriptor for a primitive or void; a non-primitive class adds
     * nothing.
     */
    public static void addPrimitiveTypeSignature(StringBuffer sb, Class<?> clazz)
    {
        if (clazz == Integer.TYPE)
            sb.append('I');
        else if (clazz == Short.TYPE)
            sb.append('S');
        else if (clazz == Byte.TYPE)
            sb.append('B');
        else if (clazz == Long.TYPE)
            sb.append('J');
        else if (clazz == Boolean.TYPE)
            sb.append('Z');
        else if (clazz == Float.TYPE)
            sb.append('F');
        else if (clazz == Double.TYPE)
            sb.append('D');
        else if (clazz == Character.TYPE)
            sb.append('C');
        else if (clazz == Void.TYPE)
            sb.append('V');
    }

    /**
     * Builds a field descriptor by recursion, adding one '[' per array level, e.g. int[][] gives
     * "[[I" and String gives "Ljava/lang/String;".
     */
    public static void addTypeSignature(StringBuffer sb, Class<?> clazz)
    {
        if (clazz.isPrimitive())
            addPrimitiveTypeSignature(sb, clazz);
        else if (clazz.isArray())
        {
            sb.append('[');
            addTypeSignature(sb, clazz.getComponentType());
        }
        else
        {
            sb.append('L');
            sb.append(getInternalName(clazz));
            sb.append(';');
        }
    }

    public static String getTypeSignature(Class<?> clazz)
    {
        StringBuffer sb = new StringBuffer();
        addTypeSignature(sb, clazz);
        return sb.toString();
    }

    /**
     * A null array adds nothing, which yields "()" when used for an empty parameter list.
     */
    public static void addTypeSignature(StringBuffer sb, Class<?>[] clazzs)
    {
        if (clazzs != null)
        {
            for (int i = 0; i < clazzs.length; ++i)
            {
                addTypeSignature(sb, clazzs[i]);
            }
        }
    }

    public static String getMethodSignature(Method method)
    {
        return getMethodSignature(method.getParameterTypes(), method
                .getReturnType());
    }

    /**
     * Constructors always have a void return, e.g. (int, String[]) gives
     * "(I[Ljava/lang/String;)V".
     */
    public static String getMethodSignature(Constructor<?> method)
    {
        return getMethodSignature(method.getParameterTypes(), Void.TYPE);
    }

    /**
     * Combines parameter and return descriptors; for example (int, String[]) returning boolean
     * gives "(I[Ljava/lang/String;)Z".
     */
    public static String getMethodSignature(Class<?>[] parameterTypes,
            Class<?> returnType)
    {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        addTypeSignature(sb, parameterTypes);
        sb.append(')');
        addTypeSignature(sb, returnType);
        return sb.toString();
    }

    public void beginMethod(int modifier, Method method)
    {
        beginMethod(modifier, method.getName(), method.getParameterTypes(),
                method.getReturnType(), method.getExceptionTypes());
    }

    /**
     * Lets the caller replace the throws list the reflected method declares.
     */
    public void beginMethod(int modifier, Method method,
            Class<?>[] exceptions)
    {
        beginMethod(modifier, method.getName(), method.getParameterTypes(),
                method.getReturnType(), exceptions);
    }

    /**
     * Writes one annotation element by its declared type. Enums are written by type descriptor and
     * the value's toString; nested annotations recurse through copyAnnotation; arrays of
     * non-primitives open an array visitor and recurse per element with no name; primitive arrays
     * and plain values go to visit directly. A Class value (Class implements
     * java.lang.reflect.Type) is converted to an ASM Type, which the constant pool needs.
     */
    public void addAnnotationProperty(AnnotationVisitor writer, String name,
            Class<?> retType, Object annoValue)
    {

        if (retType.isEnum())
        {
            writer.visitEnum(name, getTypeSignature(retType), annoValue == null ? null
                    : annoValue.toString());

        }
        else if (retType.isAnnotation())
        {
            AnnotationVisitor v = writer.visitAnnotation(name,
                    getTypeSignature(retType));
            copyAnnotation(v, (Annotation) annoValue);
            v.visitEnd();

        }
        else if (retType.isArray())
        {
            Class<?> elemType = retType.getComponentType();

            if (!elemType.isPrimitive())
            {
                // Each element is added with a null name because array entries in an annotation
                // are unnamed.
                AnnotationVisitor v = writer.visitArray(name);
                int arrLen = Array.getLength(annoValue);
                for (int i = 0; i < arrLen; ++i)
                {
                    Object elemValue = Array.get(annoValue, i);
                    addAnnotationProperty(v, null, elemType, elemValue);
                }
                v.visitEnd();
            }
            else
                writer.visit(name, annoValue);
        } else if (Type.class.isAssignableFrom(retType)) {
        		writer.visit(name, org.objectweb.asm.Type.getType((Class<?>)annoValue));
        } else
            writer.visit(name, annoValue);
    }

    /**
     * Copies every element of a reflected annotation by calling its accessor methods, skipping
     * anything with parameters, named "<init>" or returning void, so only real annotation elements
     * remain.
     */
    public void copyAnnotation(AnnotationVisitor writer, Annotation anno)
    {
        Class<? extends Annotation> annoClass = anno.annotationType();
        for (Method m : annoClass.getDeclaredMethods())
        {
            if (m.getParameterTypes().length > 0)
                continue;
            String name = m.getName();
            if (name.equals("<init>"))
                continue;

            Class<?> retType = m.getReturnType();
            if (retType.equals(void.class))
                continue;

            Object annoValue = null;
            // Any failure while reading or writing a value is wrapped in AssertionFailedException
            // naming the element and annotation type; the value in the message is null if the read
            // itself failed.
            try
            {
                annoValue = m.invoke(anno);
                addAnnotationProperty(writer, name, retType, annoValue);

            }
            catch (Exception e)
            {
                throw new AssertionFailedException("bad annotation property '"
                        + m.getName() + "' in '"
                        + anno.annotationType().getName() + "' "
                        + annoValue, e);
            }

        }
    }

    /**
     * Uses parameterCount from the last Class-based beginMethod, so that call must come first and
     * be for this same method. Each annotation is marked visible at run time.
     */
    public void applyParameterAnnotations(MethodVisitor writer, Method method)
    {
        Annotation[][] annos = method.getParameterAnnotations();
        for (int i = 0; i < parameterCount; ++i)
        {
            Annotation[] paramAnnos = annos[i];
            if (paramAnnos.length > 0)
            {
                for (Annotation anno : paramAnnos)
                {
                    AnnotationVisitor v = writer.visitParameterAnnotation(i,
                            getTypeSignature(anno.annotationType()), true);
                    copyAnnotation(v, anno);
                    v.visitEnd();
                }
            }
        }
    }

    /**
     * Copies every given annotation onto the method, all as visible at run time, whatever
     * retention the original had.
     */
    public void applyMethodAnnotation(MethodVisitor writer, Annotation[] annos)
    {
        for (Annotation anno : annos)
        {
            AnnotationVisitor v = writer.visitAnnotation(getTypeSignature(anno
                    .annotationType()), true);
            copyAnnotation(v, anno);
            v.visitEnd();
        }
    }

    public void beginPublicMethod(Method method)
    {
        beginMethod(Opcodes.ACC_PUBLIC, method.getName(), method
                .getParameterTypes(), method.getReturnType(), method
                .getExceptionTypes());
    }

    /**
     * The method must be opened first because the annotation helpers write to methodVisitor and
     * read parameterCount; both steps run before any instruction is added.
     */
    public void beginPublicMethodWithAnnotation(Method method)
    {
        beginPublicMethod(method);

        applyMethodAnnotation(methodVisitor, method.getAnnotations());

        applyParameterAnnotations(methodVisitor, method);
    }

    public void beginPublicStaticMethod(Method method)
    {
        beginMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, method.getName(),
                method.getParameterTypes(), method.getReturnType(), method
                        .getExceptionTypes());

    }

    public void beginPublicMethod(Method method, Class<?>[] exceptions)
    {
        beginMethod(Opcodes.ACC_PUBLIC, method.getName(), method
                .getParameterTypes(), method.getReturnType(), exceptions);
    }

    public void beginPublicStaticMethod(Method method, Class<?>[] exceptions)
    {
        beginMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, method.getName(),
                method.getParameterTypes(), method.getReturnType(), exceptions);
    }

    /**
     * Records parameterCount and the static flag before opening the method; the parameter loaders
     * and applyParameterAnnotations read these later. A null parameter array fails here on length.
     */
    public void beginMethod(int modifier, String methodName,
            Class<?>[] parameterTypes, Class<?> returnType,
            Class<?>[] excsptions)
    {

        parameterCount = parameterTypes.length;

        if ((modifier & Opcodes.ACC_STATIC) != 0)
        {
            isStaticMethod = true;
        }
        else
        {
            isStaticMethod = false;
        }

        // generate method
        beginMethod(modifier, methodName, getMethodSignature(parameterTypes,
                returnType), toInternalClassNameArray(excsptions));
    }

    /**
     * Opens the method on the class writer and makes it current; this overload leaves
     * parameterCount and isStaticMethod as the previous call set them. A null exception array
     * means no throws clause.
     */
    public void beginMethod(int modifier, String methodName, String signature,
            String[] excsptions)
    {
        methodVisitor = classWriter.visitMethod(modifier, methodName, signature,
                null, // no generic arugment
                excsptions); // exceptions
    }

    /**
     * Opens one runtime-visible annotation on the current method; it stays in annotationVisitor
     * until endRuntimeAnnotation, so only one can be open at a time.
     */
    public void beginRuntimeAnnotation(Class<?> annoClass)
    {
        annotationVisitor = methodVisitor.visitAnnotation(
                getTypeSignature(annoClass), true);
    }

    public void endRuntimeAnnotation()
    {
        annotationVisitor.visitEnd();
    }

    /**
     * The index is the parameter's position in the declared list, not its slot.
     */
    public void beginRuntimeParameterAnnotation(int idx, Class<?> annoClass)
    {
        annotationVisitor = methodVisitor.visitParameterAnnotation(idx,
                getTypeSignature(annoClass), true);
    }

    public void endRuntimeParameterAnnotation()
    {
        annotationVisitor.visitEnd();
    }

    /**
     * The constructor sets COMPUTE_MAXS and COMPUTE_FRAMES, so ASM works out the real stack and
     * local sizes itself and ignores these values.
     */
    public void endMethod(int maxFrames, int maxLocals)
    {
        methodVisitor.visitMaxs(maxFrames, maxLocals);
        methodVisitor.visitEnd();
    }

    /**
     * Closes the class; toByteArray and loadClass give the finished bytes only after this.
     */
    public void end()
    {
        classWriter.visitEnd();
    }

    /**
     * Only the invoke: the caller must already have pushed the receiver (a NEW result or this) and
     * the arguments in order.
     */
    public void call(Constructor<?> constructor)
    {
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL,
                getInternalName(constructor.getDeclaringClass()), // owner
                "<init>", // name
                getMethodSignature(constructor)); // signature
    }

    /**
     * A null class means the class being generated, e.g. to call one of its own constructors.
     */
    public void callConstructor(Class<?> clazz, Class<?>[] parameterTypes)
    {
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL,
                (clazz == null ? internalClassName : getInternalName(clazz)), // owner
                "<init>", // name
                getMethodSignature(parameterTypes, Void.TYPE)); // signature
    }

    /**
     * A null class means the generated class itself; non-static calls use INVOKEVIRTUAL, so
     * dispatch follows the receiver's runtime class.
     */
    public void callMethod(Class<?> clazz, String methodName,
            Class<?>[] parameterTypes, Class<?> returnType, boolean isStatic)
    {
        methodVisitor
                .visitMethodInsn(
                        isStatic ? Opcodes.INVOKESTATIC
                                : Opcodes.INVOKEVIRTUAL, (clazz == null ? internalClassName
                                : getInternalName(clazz)), // owner
                        methodName, // name
                        getMethodSignature(parameterTypes, returnType)); // signature
    }

    public void callSpecialMethod(Class<?> clazz, String methodName,
            Class<?>[] parameterTypes, Class<?> returnType, boolean isStatic)
    {
        methodVisitor
                .visitMethodInsn(
                        isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                        (clazz == null ? internalClassName : getInternalName(clazz)), // owner
                        methodName, // name
                        getMethodSignature(parameterTypes, returnType)); // signature
    }

    /**
     * INVOKESPECIAL calls that exact class's version and skips any override, which is how a
     * generated override reaches the parent's code.
     */
    public void callSuperMethod(Class<?> clazz, String methodName,
            Class<?>[] parameterTypes, Class<?> returnType)
    {
        // callSuper
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL,
                (clazz == null ? internalClassName : getInternalName(clazz)), // owner
                methodName, // name
                getMethodSignature(parameterTypes, returnType)); // signature
    }

    public void callVirt(Class<?> clazz, String methodName,
            Class<?>[] parameterTypes, Class<?> returnType)
    {
        callMethod(clazz, methodName, parameterTypes, returnType, false);
    }

    public void callStatic(Class<?> clazz, String methodName,
            Class<?>[] parameterTypes, Class<?> returnType)
    {
        callMethod(clazz, methodName, parameterTypes, returnType, true);
    }

    /**
     * Static methods use INVOKESTATIC; all others use INVOKESPECIAL on the declaring class, so
     * overrides are bypassed.
     */
    public void callSpecial(Method method)
    {
        if (Modifier.isStatic(method.getModifiers()))
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC,
                    getInternalName(method.getDeclaringClass()), method
                            .getName(), getMethodSignature(method)); // signature
        else
            // callSuper
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    getInternalName(method.getDeclaringClass()), // owner
                    method.getName(), // name
                    getMethodSignature(method)); // signature

    }

    /**
     * Static methods use INVOKESTATIC, all others INVOKEVIRTUAL on the declaring class.
     */
    public void call(Method method)
    {
        if (Modifier.isStatic(method.getModifiers()))
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC,
                    getInternalName(method.getDeclaringClass()), method
                            .getName(), getMethodSignature(method)); // signature
        else
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    getInternalName(method.getDeclaringClass()), // owner
                    method.getName(), // name
                    getMethodSignature(method)); // signature

    }

    /**
     * Object needs no cast because every reference already is one.
     */
    public void checkCast(Class<?> clazz)
    {
        if (clazz != Object.class)
            methodVisitor.visitTypeInsn(Opcodes.CHECKCAST,
                    getInternalName(clazz));
    }

    /**
     * Converts any Number on the stack to the target wrapper type while keeping null. Trace: DUP
     * gives two copies and IFNULL consumes one. A non-null value is cast to Number, read with the
     * given method and boxed again with valueOf; null jumps to a plain CHECKCAST, which null
     * always passes. Either path leaves one value, e.g. a Long 5 becomes an Integer 5 when the
     * target is Integer.
     */
    public static void generateNumberToObjectCast(MethodVisitor mv,
            String method, String targetClass, String sig)
    {
        Label label = new Label();
        Label endlabel = new Label();
        mv.visitInsn(Opcodes.DUP);
        mv.visitJumpInsn(Opcodes.IFNULL, label);
        mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number", method,
                "()" + sig);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, targetClass, "valueOf", "("
                + sig + ")L" + targetClass + ";");
        mv.visitJumpInsn(Opcodes.GOTO, endlabel);
        mv.visitLabel(label);
        mv.visitTypeInsn(Opcodes.CHECKCAST, targetClass);
        mv.visitLabel(endlabel);
    }

    /**
     * Primitive targets cast to Number and read the matching value, so any Number works and may be
     * narrowed (a Long into an int through intValue); boolean and char need exactly Boolean or
     * Character. A null on that path throws when the value method is called. Number wrappers go
     * through generateNumberToObjectCast so null survives; other types get a cast.
     */
    public static void generateUnboxForParameter(MethodVisitor mv,
            Class<?> clazz)
    {
        if (clazz.isPrimitive())
        {
            if (clazz == Integer.TYPE)
            {

                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number",
                        "intValue", "()I");
            }
            else if (clazz == Short.TYPE)
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number",
                        "shortValue", "()S");
            }
            else if (clazz == Byte.TYPE)
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number",
                        "byteValue", "()B");
            }
            else if (clazz == Long.TYPE)
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number",
                        "longValue", "()J");
            }
            else if (clazz == Boolean.TYPE)
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Boolean");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean",
                        "booleanValue", "()Z");
            }
            else if (clazz == Float.TYPE)
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number",
                        "floatValue", "()F");
            }
            else if (clazz == Double.TYPE)
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number",
                        "doubleValue", "()D");
            }
            else if (clazz == Character.TYPE)
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Character");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                        "java/lang/Character", "charValue", "()C");
            }
        }

        else
        {
            if (clazz == Integer.class)
            {
                generateNumberToObjectCast(mv, "intValue", "java/lang/Integer",
                        "I");
            }
            else if (clazz == Short.class)
            {
                generateNumberToObjectCast(mv, "shortValue", "java/lang/Short",
                        "S");
            }
            else if (clazz == Byte.class)
            {
                generateNumberToObjectCast(mv, "byteValue", "java/lang/Byte",
                        "B");
            }
            else if (clazz == Long.class)
            {
                generateNumberToObjectCast(mv, "longValue", "java/lang/Long",
                        "J");
            }
            else if (clazz == Float.class)
            {
                generateNumberToObjectCast(mv, "floatValue", "java/lang/Float",
                        "F");
            }
            else if (clazz == Double.class)
            {
                generateNumberToObjectCast(mv, "doubleValue",
                        "java/lang/Double", "D");
            }
            else if (clazz != Object.class)
                mv.visitTypeInsn(Opcodes.CHECKCAST, getInternalName(clazz));
        }
    }

    /**
     * With dup the tested value stays on the stack on both paths; without it the value is
     * consumed.
     */
    public void ifNullThenGoto(Label label, boolean dup)
    {
        if (dup)
        {
            methodVisitor.visitInsn(Opcodes.DUP);
        }
        methodVisitor.visitJumpInsn(Opcodes.IFNULL, label);
    }

    public Label newLabel()
    {
        return new Label();
    }

    public void addLabel(Label label)
    {
        methodVisitor.visitLabel(label);
    }

    /**
     * Makes the generated method return null at once when the top value is null, so that method
     * must return a reference. With dup the value survives on the non-null path; without it, it is
     * consumed either way.
     */
    public void checkNullAndReturnNull(boolean dup)
    {
        Label label = new Label();
        if (dup)
            methodVisitor.visitInsn(Opcodes.DUP);

        methodVisitor.visitJumpInsn(Opcodes.IFNONNULL, label);
        methodVisitor.visitInsn(Opcodes.ACONST_NULL);
        methodVisitor.visitInsn(Opcodes.ARETURN);
        methodVisitor.visitLabel(label);
    }

    public void newObject(Class<?> clazz)
    {
        // allocate a new, not yet initialized instance of the class
        methodVisitor.visitTypeInsn(Opcodes.NEW, getInternalName(clazz));
    }

    /**
     * Writes into the current method using the shortest push chosen by loadInt.
     */
    public void loadConstInt(int v)
    {
        loadInt(methodVisitor, v);
    }

    public byte[] toByteArray()
    {
        return classWriter.toByteArray();
    }

    /**
     * Each call defines the class again in a new ProxyClassLoader, so two calls yield two distinct
     * classes with the same name. Class-init filters run only after the first definition and the
     * list is then cleared, so they never run twice.
     */
    public <T> Class<T> loadClass()
    {
        Class<T> clazz = new ProxyClassLoader(classLoader).defineClass(
                className, toByteArray());
        if (classInitFilters != null)
        {
            for (IClassInitFilter f : classInitFilters)
            {
                f.filterClass(this, clazz);
            }

            classInitFilters = null;
        }
        return clazz;
    }

    /**
     * A null owner means the generated class. The stack must hold the object reference and then
     * the value.
     */
    public void storeField(String name, Class<?> owner, Class<?> type)
    {
        methodVisitor.visitFieldInsn(Opcodes.PUTFIELD,
                (owner == null ? internalClassName : getInternalName(owner)),
                name, getTypeSignature(type));
    }

    /**
     * Chooses PUTSTATIC or PUTFIELD from the reflected field's modifiers, with the declaring class
     * as owner.
     */
    public void storeField(Field field)
    {
        if (Modifier.isStatic(field.getModifiers()))
            storeStaticField(field.getName(), field.getDeclaringClass(),
                    field.getType());
        else
            storeField(field.getName(), field.getDeclaringClass(), field
                    .getType());
    }

    /**
     * Chooses GETSTATIC or GETFIELD the same way; GETFIELD needs the object reference already on
     * the stack.
     */
    public void loadField(Field field)
    {
        if (Modifier.isStatic(field.getModifiers()))
            loadStaticField(field.getName(), field.getDeclaringClass(), field
                    .getType());
        else
            loadField(field.getName(), field.getDeclaringClass(), field
                    .getType());
    }

    /**
     * A null owner means the generated class; the descriptor comes from the declared type.
     */
    public void loadField(String name, Class<?> owner, Class<?> type)
    {
        methodVisitor.visitFieldInsn(Opcodes.GETFIELD,
                (owner == null ? internalClassName : getInternalName(owner)),
                name, getTypeSignature(type));
    }

    public void storeStaticField(String name, Class<?> owner, Class<?> type)
    {
        methodVisitor.visitFieldInsn(Opcodes.PUTSTATIC,
                (owner == null ? internalClassName : getInternalName(owner)),
                name, getTypeSignature(type));
    }

    public void loadStaticField(String name, Class<?> owner, Class<?> type)
    {
        methodVisitor.visitFieldInsn(Opcodes.GETSTATIC,
                (owner == null ? internalClassName : getInternalName(owner)),
                name, getTypeSignature(type));
    }

    /**
     * Null gives null, which ASM takes as an empty interface or throws list.
     */
    public static String[] toInternalClassNameArray(Class<?>[] interfaces)
    {
        String[] interfaceArray;
        if (interfaces != null)
        {
            interfaceArray = new String[interfaces.length];
            for (int i = 0; i < interfaces.length; ++i)
            {
                interfaceArray[i] = getInternalName(interfaces[i]);
            }
        }
        else
            interfaceArray = null;
        return interfaceArray;
    }

    /**
     * Copies only the listed modifier bits into ASM access flags; any other bit, such as native,
     * is not carried over.
     */
    public static int getAccessFromModifiers(int modifier)
    {
        int acc = 0;
        if (Modifier.isAbstract(modifier))
        {
            acc |= Opcodes.ACC_ABSTRACT;
        }

        if (Modifier.isPublic(modifier))
        {
            acc |= Opcodes.ACC_PUBLIC;
        }

        if (Modifier.isPrivate(modifier))
        {
            acc |= Opcodes.ACC_PRIVATE;
        }

        if (Modifier.isProtected(modifier))
        {
            acc |= Opcodes.ACC_PROTECTED;
        }

        if (Modifier.isStatic(modifier))
        {
            acc |= Opcodes.ACC_STATIC;
        }

        if (Modifier.isStrict(modifier))
        {
            acc |= Opcodes.ACC_STRICT;
        }

        if (Modifier.isSynchronized(modifier))
        {
            acc |= Opcodes.ACC_SYNCHRONIZED;
        }

        if (Modifier.isFinal(modifier))
        {
            acc |= Opcodes.ACC_FINAL;
        }

        if (Modifier.isTransient(modifier))
        {
            acc |= Opcodes.ACC_TRANSIENT;
        }

        if (Modifier.isVolatile(modifier))
        {
            acc |= Opcodes.ACC_VOLATILE;
        }

        return acc;
    }

    /**
     * Declares a constructor with the same access, parameters and throws list as the given one;
     * its access flags are not static, so parameter loads skip slot 0.
     */
    public void beginConstructorWrapper(Constructor<?> method)
    {
        beginMethod(getAccessFromModifiers(method.getModifiers()), "<init>",
                method.getParameterTypes(), Void.TYPE, method
                        .getExceptionTypes());
    }

    /**
     * Pushes this and every parameter in slot order, then calls the same-signature constructor of
     * the declaring class. The slot index grows by two for long and double, by the inner increment
     * plus the shared one below. For (int, long, Object) the indices are 0, 1 and 3, which with
     * the this offset are slots 1, 2 and 4.
     */
    public void invokeConstructorWrapper(Constructor<?> method)
    {
        final Class[] parameterTypes = method.getParameterTypes();

        loadThis();

        int paramSize = 0;

        for (int i = 0; i < parameterTypes.length; ++i)
        {

            Class<?> cls = parameterTypes[i];
            // push parameter to stack
            if (cls == Integer.TYPE || cls == Short.TYPE || cls == Byte.TYPE
                    || cls == Character.TYPE || cls == Boolean.TYPE)
            {
                loadIntParameter(paramSize);
            }
            else if (cls == Long.TYPE)
            {
                loadLongParameter(paramSize++);
            }
            else if (cls == Double.TYPE)
            {
                loadDoubleParameter(paramSize++);
            }
            else if (cls == Float.TYPE)
            {
                loadFloatParameter(paramSize);
            }
            else
                loadObjectParameter(paramSize);

            paramSize++;
        }

        // call super.<init>
        callConstructor(method.getDeclaringClass(), parameterTypes);
    }

    /**
     * Counts local slots: long and double take two, every other type one, e.g. (int, long, String)
     * gives 4.
     */
    public static int calculateParametersSize(Class<?>[] parameterTypes)
    {
        int sz = 0;
        for (Class<?> cls : parameterTypes)
        {
            if (cls == Float.TYPE || cls == Integer.TYPE || cls == Short.TYPE
                    || cls == Byte.TYPE || cls == Character.TYPE
                    || cls == Boolean.TYPE)
            {
                sz += 1;
            }
            else if (cls == Long.TYPE || cls == Double.TYPE)
            {
                sz += 2;
            }
            else
                ++sz;
        }
        return sz;
    }

    /**
     * RETURN ends the constructor; the size numbers are recomputed by ASM anyway because of
     * COMPUTE_MAXS.
     */
    public void endConstructorWrapper(Constructor<?> method)
    {
        methodVisitor.visitInsn(Opcodes.RETURN);
        endMethod(4 + calculateParametersSize(method.getParameterTypes()), 3 + calculateParametersSize(method.getParameterTypes()));
    }

    /**
     * Keeps the reflected method's name, descriptor, throws list and mapped access flags, so the
     * new method overrides it.
     */
    public void beginMethodWrapper(Method method)
    {
        beginMethod(getAccessFromModifiers(method.getModifiers()), method);
    }

    /**
     * Picks the load opcode by type; the index is a slot index as in loadObjectParameter, so
     * callers must count long and double as two.
     */
    public void loadParameter(Class<?> cls, int i)
    {
        if (cls == Integer.TYPE || cls == Short.TYPE || cls == Byte.TYPE
                || cls == Character.TYPE || cls == Boolean.TYPE)
        {
            loadIntParameter(i);
        }
        else if (cls == Long.TYPE)
        {
            loadLongParameter(i);
        }
        else if (cls == Double.TYPE)
        {
            loadDoubleParameter(i);
        }
        else if (cls == Float.TYPE)
        {
            loadFloatParameter(i);
        }
        else
            loadObjectParameter(i);
    }

    /**
     * Leaves a new Object[] holding every parameter on the stack, primitives boxed. Each element:
     * DUP the array, push the array index, load and box the parameter, AASTORE. The array index
     * and the slot index differ after a long or double; for (int x, double y, String z) the slots
     * read are 0, 1 and 3.
     */
    public void boxAllParameters(Method method)
    {
        final Class[] parameterTypes = method.getParameterTypes();

        loadConstInt(parameterTypes.length);
        methodVisitor.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");

        int paramSize = 0;
        for (int i = 0; i < parameterTypes.length; ++i)
        {
            dup();
            loadConstInt(i);

            Class<?> cls = parameterTypes[i];

            if (cls.isPrimitive())
            {
                loadParameter(cls, paramSize);
                box(cls);

                if (cls.equals(Long.TYPE) || cls.equals(Double.TYPE))
                    ++paramSize;
            }
            else
            {
                loadObjectParameter(paramSize);
            }

            ++paramSize;
            methodVisitor.visitInsn(Opcodes.AASTORE);
        }
    }

    /**
     * Passes the wrapper's own arguments on unchanged. Static targets get INVOKESTATIC. Instance
     * targets get INVOKESPECIAL on the declaring class rather than a virtual call; a virtual call
     * would dispatch back into the generated override and recurse forever.
     */
    public void invokeMethodWrapper(Method method)
    {

        final Class[] parameterTypes = method.getParameterTypes();

        boolean isStatic = Modifier.isStatic(method.getModifiers());

        if (!isStatic)
            loadThis();

        int paramSize = 0;
        for (int i = 0; i < parameterTypes.length; ++i)
        {

            Class<?> cls = parameterTypes[i];

            // push parameter to stack
            loadParameter(cls, paramSize);

            if (cls.equals(Long.TYPE) || cls.equals(Double.TYPE))
            {
                paramSize += 2;
            }
            else
                ++paramSize;
        }

        if (isStatic)
            callMethod(method.getDeclaringClass(), method.getName(),
                    parameterTypes, method.getReturnType(), isStatic);
        else
            callSuperMethod(method.getDeclaringClass(), method.getName(),
                    parameterTypes, method.getReturnType());
    }

    /**
     * Picks the return opcode by type; any reference type, or null, gives ARETURN.
     */
    public void ret(Class<?> cls)
    {
        if (cls == Integer.TYPE || cls == Short.TYPE || cls == Byte.TYPE
                || cls == Character.TYPE || cls == Boolean.TYPE)
        {
            methodVisitor.visitInsn(Opcodes.IRETURN);
        }
        else if (cls == Long.TYPE)
        {
            methodVisitor.visitInsn(Opcodes.LRETURN);
        }
        else if (cls == Double.TYPE)
        {
            methodVisitor.visitInsn(Opcodes.DRETURN);
        }
        else if (cls == Float.TYPE)
        {
            methodVisitor.visitInsn(Opcodes.FRETURN);
        }
        else if (cls == Void.TYPE)
        {
            methodVisitor.visitInsn(Opcodes.RETURN);
        }
        else
            methodVisitor.visitInsn(Opcodes.ARETURN);
    }

    /**
     * Returns the value the wrapped call left on the stack with the opcode for its type, then
     * closes the method.
     */
    public void endMethodWrapper(Method method)
    {
        ret(method.getReturnType());
        endMethod(4 + calculateParametersSize(method
                .getParameterTypes()) * (1), 3 + calculateParametersSize(method
                .getParameterTypes()));
    }

    /**
     * Dotted class name passed to defineClass.
     */
    private String className;
    /**
     * Slash form of className, used as the owner whenever a null class is passed.
     */
    private String internalClassName;
    private ClassWriter classWriter;
    private MethodVisitor methodVisitor;
    /**
     * Last recorded static flag; decides whether parameter slot numbers are shifted by one for
     * this.
     */
    private boolean isStaticMethod;
    /**
     * Parameter count from the last Class-based beginMethod; it bounds applyParameterAnnotations.
     */
    private int parameterCount;
    /**
     * Parent for each ProxyClassLoader; null means the framework's own loader.
     */
    private ClassLoader classLoader;
    /**
     * Counter behind nextClassLocal, starting at zero.
     */
    private int classLocalIndex;

    public interface IPreFilter
    {
        void preFilter(ClassGenerator gen);
    }

    public interface IPostFilter
    {
        void postFilter(ClassGenerator gen);
    }

    public interface IFieldFilter
    {
        void filterField(ClassGenerator gen, Field field);
    }

    public interface IConstructorFilter
    {
        boolean filterConstructor(ClassGenerator gen, Constructor<?> field);
    }

    public interface IClassInitFilter
    {
        void filterClass(ClassGenerator gen, Class<?> clazz);
    }

    public interface IMethodFilter
    {
        void filterMethod(ClassGenerator gen, Method m);
    }

    public interface IFilter extends IMethodFilter, IPreFilter, IPostFilter,
            IFieldFilter, IConstructorFilter
    {
    }

    /**
     * Returns 0, 1, 2 and so on, one more on each call for this generator.
     */
    public int nextClassLocal()
    {
        return classLocalIndex++;
    }

    private List<IPostFilter> postFilters;
    /**
     * Filled lazily and cleared by loadClass after one run.
     */
    private List<IClassInitFilter> classInitFilters;
    /**
     * The annotation opened by a beginRuntime*Annotation call, closed by its matching end call.
     */
    private AnnotationVisitor annotationVisitor;

    // constructors
    public ClassGenerator(String className, Class<?> parent,
            Class<?>[] interfaces, ClassLoader cl)
    {
        // A null parent means Object, the same default as generateEmptyPublicConstructor.
        if (parent == null)
            parent = Object.class;

        classLoader = cl;

        this.className = className;
        internalClassName = getInternalName(className);

        // COMPUTE_FRAMES and COMPUTE_MAXS make ASM work out stack map frames and sizes, so
        // endMethod's numbers need not be exact.
        classWriter = new ClassWriter(ClassWriter.COMPUTE_FRAMES
                | ClassWriter.COMPUTE_MAXS);

        // generated class as public
        classWriter.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC
                | Opcodes.ACC_STATIC, internalClassName, null, // signature
                                                                // (no generic)
                getInternalName(parent), toInternalClassNameArray(interfaces)); // interfaces

    }

    /**
     * No interfaces; a null parent still means Object.
     */
    public ClassGenerator(String className, Class<?> parent, ClassLoader cl)
    {
        this(className, parent, null, cl);
    }

    public ClassGenerator(String className, ClassLoader cl)
    {
        this(className, Object.class, cl);
    }

    /**
     * Passes straight to the class writer, so desc must be a JVM descriptor such as "I" or
     * "Ljava/lang/String;"; the returned field visitor is not kept.
     */
    public void addAnyField(int access, String name, String desc,
            String signature, Object value)
    {
        classWriter.visitField(access, name, desc, signature, value);
    }

    /**
     * The list is created on first use; adding the same filter twice makes it run twice.
     */
    public void addPostFilter(IPostFilter f)
    {
        if (postFilters == null)
            postFilters = new ArrayList<IPostFilter>();
        postFilters.add(f);
    }

    public void addClassInitFilter(IClassInitFilter f)
    {
        if (classInitFilters == null)
            classInitFilters = new ArrayList<IClassInitFilter>();
        classInitFilters.add(f);
    }

    /**
     * Runs the post filters in the order added, each getting this generator, then drops the list
     * so a second call does nothing until new filters are added.
     */
    public void processPostFilters()
    {
        if (postFilters != null)
        {
            for (IPostFilter f : postFilters)
                f.postFilter(this);

            postFilters = null;
        }
    }
}
