/*
 * Publishes the configured database URL and username, plus a live connectivity check, as a JMX
 * MBean on the platform MBean server. Registration runs once after injection, under an ObjectName
 * that ends with the application's context path. Any existing MBean with the same name is
 * replaced, so a redeployed application registers again instead of failing. Each status query
 * borrows a connection from the injected DataSource and returns it at once.
 */
package de.fenmenia.database.configuration;

import de.fenmenia.configuration.ServletConfiguration;

import java.lang.management.ManagementFactory;
import java.sql.Connection;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.Profile;
import org.springframework.web.context.WebApplicationContext;

@Profile("PRODUCTION")
@ServletConfiguration
public class DatabaseStatus implements DatabaseStatusMBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseStatus.class);

    @Resource
    private WebApplicationContext context;

    @Resource
    private DataSource dataSource;

    @PostConstruct
    private void registerMBean() {

        // Outside the try block, so a root context path, where substring(1) throws, ends startup
        // with that exception rather than a BeanCreationException.
        String application = context.getServletContext().getContextPath().substring(1);

        try {
            ObjectName oname = new ObjectName("de.fenmenia.webbase.database:application=" + application);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

            // Checking and unregistering first lets a redeploy reuse the name; a concurrent
            // registration between the two calls would still be caught below.
            if (mbs.isRegistered(oname)) {
                mbs.unregisterMBean(oname);
            }

            mbs.registerMBean(this, oname);
            LOGGER.info("registered jmx bean with oname {}", oname.toString());

        } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException
                | InstanceNotFoundException e) {
            LOGGER.warn("Failed to complete JMX registration: {}", e.getMessage());
            throw new BeanCreationException("could not initialize SpringUIManagement", e);
        }

    }

    @Override
    public String getDatabaseUrl() {
        // Reads the current environment on each call and returns "not found" instead of null when
        // the key is missing.
        return context.getEnvironment().getProperty("database.url", "not found");
    }

    @Override
    public String getDatabaseUsername() {
        return context.getEnvironment().getProperty("database.username", "not found");
    }

    @Override
    public String getDatabaseStatus() {
        // Any exception from borrowing or closing, including a timeout while waiting for a free
        // connection, reports "ERROR".
        try {
            Connection connection = dataSource.getConnection();
            connection.close();
            return "OK";
        } catch (Exception e) {
            return "ERROR";
        }
    }
}
