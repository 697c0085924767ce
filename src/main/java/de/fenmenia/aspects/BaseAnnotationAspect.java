package de.fenmenia.aspects;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Advice around every bean method annotated with A, on the method or on its class. It runs before the transaction
 * interceptor, so a call that a subclass repeats runs in a transaction of its own.
 *
 * @param <A>
 *            the annotation
 */
public abstract class BaseAnnotationAspect<A extends Annotation> extends StaticMethodMatcherPointcutAdvisor implements MethodInterceptor {

    private static final long serialVersionUID = -4410318208436447914L;

    @SuppressWarnings("unchecked")
    private final Class<A> annotationType = (Class<A>) GenericTypeResolver.resolveTypeArgument(getClass(), BaseAnnotationAspect.class);

    protected BaseAnnotationAspect() {
        setAdvice(this);
        setOrder(Ordered.HIGHEST_PRECEDENCE);
    }

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        return findAnnotation(method, targetClass) != null;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        return around(invocation, findAnnotation(invocation.getMethod(), AopUtils.getTargetClass(invocation.getThis())));
    }

    /**
     * Runs the rest of the interceptor chain and the call. Each call of this method runs them anew.
     *
     * @param invocation
     *            the invocation
     * @param annotation
     *            the annotation found on the method or on its class
     * @return the result of the call
     * @throws Throwable
     *             what the call throws
     */
    public Object around(MethodInvocation invocation, A annotation) throws Throwable {
        if (invocation instanceof ProxyMethodInvocation) {
            return ((ProxyMethodInvocation) invocation).invocableClone().proceed();
        }
        return invocation.proceed();
    }

    private A findAnnotation(Method method, Class<?> targetClass) {
        A annotation = AnnotatedElementUtils.findMergedAnnotation(AopUtils.getMostSpecificMethod(method, targetClass), annotationType);
        return annotation != null ? annotation : AnnotatedElementUtils.findMergedAnnotation(targetClass, annotationType);
    }
}
