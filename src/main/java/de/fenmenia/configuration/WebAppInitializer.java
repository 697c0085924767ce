package de.fenmenia.configuration;

import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * The start, found by Tomcat: the root context holds the {@link RootConfiguration} classes and the plain components
 * under de.fenmenia, the DispatcherServlet's context the {@link ServletConfiguration} classes. The profile is
 * PRODUCTION unless spring.profiles.active names another.
 */
public class WebAppInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {

    /**
     * A generic context, since the connection pool closes it when it fails, and the failure must still be thrown.
     */
    @Override
    protected WebApplicationContext createRootApplicationContext() {
        GenericWebApplicationContext context = new GenericWebApplicationContext();
        context.getEnvironment().setDefaultProfiles("PRODUCTION");
        new AnnotatedBeanDefinitionReader(context).register(getRootConfigClasses());
        return context;
    }

    @Override
    protected Class<?>[] getRootConfigClasses() {
        return new Class<?>[] {Root.class};
    }

    @Override
    protected Class<?>[] getServletConfigClasses() {
        return new Class<?>[] {Servlet.class};
    }

    @Override
    protected String[] getServletMappings() {
        return new String[] {"/"};
    }

    /**
     * Settings below system properties and context parameters; advisors such as DatabaseRecoverAspect are applied.
     */
    @RootConfiguration
    @EnableAspectJAutoProxy
    @PropertySource("classpath:database.properties")
    @ComponentScan(basePackages = "de.fenmenia", excludeFilters = @Filter(ServletConfiguration.class))
    public static class Root {
    }

    @ServletConfiguration
    @ComponentScan(basePackages = "de.fenmenia", useDefaultFilters = false, includeFilters = @Filter(ServletConfiguration.class))
    static class Servlet {
    }
}
