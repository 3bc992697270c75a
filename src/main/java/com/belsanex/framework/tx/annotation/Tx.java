/*
 * Marks a type, method or constructor for transactional handling and keeps the mark readable at
 * runtime. Every element has a default, so a bare @Tx means REQUIRED propagation, default
 * isolation, timeout 0, read-write, partition -1, executor reuse and rollback on RuntimeException.
 */
package com.belsanex.framework.tx.annotation;

import com.belsanex.framework.tx.ExecutorHint;
import com.belsanex.framework.tx.IsolationLevel;
import com.belsanex.framework.tx.Propagation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface Tx {
    IsolationLevel isolation() default IsolationLevel.DEFAULT;
    Propagation propagation() default Propagation.REQUIRED;
    int timeout() default 0;
    boolean readOnly() default false;
    String cluster() default "";
    int partition() default -1;
    ExecutorHint executorHint() default ExecutorHint.REUSE;
    Class<? extends Throwable> rethrow() default Throwable.class;
    Class<? extends Throwable>[] rollbackFor() default RuntimeException.class;
    // When this array is non-empty, TxInvocationInterceptorGenerator uses it in place of
    // rollbackFor.
    Class<? extends Throwable>[] noRollbackFor() default {};
}
