/*
 * Builds transaction interceptors for methods. match picks non-static methods that carry @Tx and,
 * when a pattern is set, whose "ClassName#methodName" string matches it in full.
 * generateInvocationInterceptor turns that method's @Tx values into a DefaultTxDefinition and
 * pairs it with the transaction manager held at that moment. The setters must therefore run before
 * any interceptor is generated.
 */
package com.belsanex.framework.tx;

import com.belsanex.framework.am.IInvocationInterceptorGenerator;
import com.belsanex.framework.am.InvocationInterceptor;
import com.belsanex.framework.tx.annotation.Tx;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

public class TxInvocationInterceptorGenerator implements IInvocationInterceptorGenerator {
    private AbstractTxManager txManager;
    private Pattern matcher;

    public void setTxManager(AbstractTxManager txManager) {
        this.txManager = txManager;
    }

    /**
     * The pattern must match the whole string, because match calls matches() and not find(). If it
     * is never set, every annotated non-static method is accepted.
     */
    public void setMatcher(String matcher) {
        this.matcher = Pattern.compile(matcher);
    }

    @Override
    public InvocationInterceptor generateInvocationInterceptor(Method method) {
        // getAnnotation returns null when the method has no @Tx, and the next calls would then
        // throw NullPointerException. Call this only for methods that match accepted.
        Tx txAnno = method.getAnnotation(Tx.class);

        TxInvocationInterceptor inv = new TxInvocationInterceptor();

        Propagation prop = txAnno.propagation();
        if (prop == null) {
            prop = Propagation.REQUIRED;
        }

        IsolationLevel iso = txAnno.isolation();
        int timeout = txAnno.timeout();

        DefaultTxDefinition txDef = new DefaultTxDefinition(prop, iso, timeout);
        txDef.setReadOnly(txAnno.readOnly());
        txDef.setExecutorHint(txAnno.executorHint());
        txDef.setCluster(txAnno.cluster());
        txDef.setPartition(txAnno.partition());

        // noRollbackFor takes precedence: when both arrays are given, only noRollbackFor reaches
        // the definition. rollbackFor defaults to RuntimeException.class, so a bare @Tx still sets
        // a rollback list.
        if (txAnno.noRollbackFor().length > 0) {
            txDef.setNoRollbackOn(txAnno.noRollbackFor());
        } else if (txAnno.rollbackFor().length > 0) {
            txDef.setRollbackOn(txAnno.rollbackFor());
        }

        txDef.setRethrow(txAnno.rethrow());

        inv.setTxManager(txManager);
        inv.setTxDefinition(txDef);

        return inv;
    }

    @Override
    public boolean match(Method method) {
        // Static methods have no instance to intercept, so they are refused before the annotation
        // is checked.
        if (Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        if (!method.isAnnotationPresent(Tx.class)) {
            return false;
        }
        if (matcher != null) {
            // For example, the pattern ".*#save" accepts "com.acme.Repo#save" but rejects
            // "com.acme.Repo#saveAll".
            if (!matcher.matcher(method.getDeclaringClass().getName() + "#" +method.getName()).matches()) {
                return false;
            }
        }
        return true;
    }
}
