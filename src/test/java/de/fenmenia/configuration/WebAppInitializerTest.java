/*
 * Builds the root context alone, or the root plus a servlet context beneath it, through the
 * initializer's own methods, and checks what each context holds. startRoot refreshes the root
 * context, and startServlet calls it first and then refreshes a child, so each test picks the one
 * it needs. The contexts are kept in fields so that close can shut them after each test, the child
 * before its parent.
 */
package de.fenmenia.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenmenia.database.DatabaseRecoverAspect;
import de.fenmenia.database.configuration.DatabaseStatus;

import java.lang.management.ManagementFactory;
import java.sql.Connection;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Builds the two contexts as the start does, on a servlet context at /backend, with the settings of database.properties.
 */
class WebAppInitializerTest {

    private final WebAppInitializer initializer = new WebAppInitializer();

    private final MockServletContext servletContext = new MockServletContext();

    /**
     * The platform MBean server is shared by the whole JVM, so names registered by one test can
     * still be seen by the next.
     */
    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    private GenericWebApplicationContext root;

    private AnnotationConfigWebApplicationContext servlet;

    @AfterEach
    void close() {
        // Null when the test started only the root context.
        if (servlet != null) {
            servlet.close();
        }
        root.close();
    }

    private void startRoot() {
        // The JMX names the tests expect carry application=backend, matching this path, so it is
        // set before the context is built.
        servletContext.setContextPath("/backend");
        root = (GenericWebApplicationContext) initializer.createRootApplicationContext();
        // Set before refresh so that context init parameters, such as those of the failure test,
        // are in place when the beans read their settings.
        root.setServletContext(servletContext);
        root.refresh();
    }

    /**
     * The servlet configuration scans only ServletConfiguration classes, so beans such as the pool
     * come from the parent, which must already be refreshed.
     */
    private void startServlet() {
        startRoot();
        servlet = new AnnotationConfigWebApplicationContext();
        servlet.register(initializer.getServletConfigClasses());
        servlet.setParent(root);
        servlet.setServletContext(servletContext);
        servlet.refresh();
    }

    @Test
    void rootContextHoldsPoolTransactionsAndRetry() throws Exception {
        startRoot();

        BasicDataSource pool = root.getBean(BasicDataSource.class);
        try (Connection connection = pool.getConnection()) {
            assertTrue(connection.isValid(1));
        }
        assertTrue(mbs.isRegistered(new ObjectName("fenmenia.dataSource.connectionpool:user=sa,application=backend")));
        // The transaction manager must run on the very same pool instance, not on a second one.
        assertSame(pool, ((DataSourceTransactionManager) root.getBean(PlatformTransactionManager.class)).getDataSource());
        assertEquals(1, root.getBeanNamesForType(DatabaseRecoverAspect.class).length);
        // The database status is expected only in the servlet context, since the root scan
        // excludes ServletConfiguration classes.
        assertEquals(0, root.getBeanNamesForType(DatabaseStatus.class).length);
    }

    @Test
    void databaseStatusOverJmx() throws Exception {
        startServlet();
        ObjectName oname = new ObjectName("de.fenmenia.webbase.database:application=backend");

        assertEquals("jdbc:h2:mem:backend;DB_CLOSE_DELAY=-1", mbs.getAttribute(oname, "DatabaseUrl"));
        assertEquals("sa", mbs.getAttribute(oname, "DatabaseUsername"));
        assertEquals("OK", mbs.getAttribute(oname, "DatabaseStatus"));

        // The expected change from OK to ERROR after closing the pool shows the status is read at
        // each access, not fixed at start.
        root.getBean(BasicDataSource.class).close();
        assertEquals("ERROR", mbs.getAttribute(oname, "DatabaseStatus"));
    }

    @Test
    void unreachableDatabaseStopsTheStart() {
        // Context parameters outrank database.properties, so this URL replaces the one the other
        // tests use.
        servletContext.addInitParameter("database.url", "jdbc:h2:tcp://localhost:1/none");
        // the failed pool stays registered over JMX, so it takes another name than the pool of the other tests
        servletContext.addInitParameter("database.username", "nobody");

        // root is assigned before refresh throws, so close still has a context to shut.
        BeanCreationException ex = assertThrows(BeanCreationException.class, this::startRoot);

        assertTrue(ex.getMessage().contains("could not properly instantiate database connection"));
        // The context is no longer active, though the failure is still thrown to the caller.
        assertFalse(root.isActive());
    }
}
