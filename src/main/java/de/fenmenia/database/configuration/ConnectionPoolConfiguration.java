/*
 * Builds the production JDBC connection pool from required environment properties, names its JMX
 * registration after the database user and the web application's context path, and on Oracle
 * drivers tags each new session with a module name. Before returning, it opens and closes one
 * connection, so a wrong URL, credentials or driver stops startup rather than failing on first
 * use. Any failure closes the web application context and is rethrown as BeanCreationException.
 * Spring calls the pool's close method when the context shuts down.
 */
package de.fenmenia.database.configuration;

import de.fenmenia.configuration.RootConfiguration;

import java.sql.Connection;
import java.util.Arrays;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.web.context.ConfigurableWebApplicationContext;

@Profile("PRODUCTION")
@RootConfiguration
public class ConnectionPoolConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionPoolConfiguration.class);

    /**
     * The dataSource.
     *
     * @param env
     *            the env
     * @param context
     *            the context
     * @return the data source
     * @throws IllegalAccessException
     *             declared, but a failing database connection is reported as {@link BeanCreationException}
     */
    @Bean(destroyMethod = "close")
    @Resource
    public DataSource dataSource(Environment env, ConfigurableWebApplicationContext context) throws IllegalAccessException {
        // Each getRequiredProperty call throws IllegalStateException when its key is missing, and
        // the catch below turns that into a BeanCreationException.
        try {
            String username = env.getRequiredProperty("database.username");

            BasicDataSource dataSource = new BasicDataSource();
            dataSource.setDriverClassName(env.getRequiredProperty("database.driver"));

            String url = env.getRequiredProperty("database.url");

            LOG.info("connecting to database {}", url);
            dataSource.setUrl(url);

            // Drops the leading slash of the context path, so user "app" under "/shop" gives
            // "fenmenia.dataSource.connectionpool:user=app,application=shop"; this expects a
            // non-root context path, because substring(1) on an empty path throws.
            String jmxName = "fenmenia.dataSource.connectionpool:user=" + username + ",application=" + context.getServletContext().getContextPath().substring(1);
            dataSource.setJmxName(jmxName);
            LOG.info("registering Connectionpool with jmxName: {}", jmxName);
            dataSource.setUsername(username);
            dataSource.setPassword(env.getRequiredProperty("database.password"));
            // The Environment converts these values to Integer, Long or Boolean; a value that
            // cannot be converted throws and is handled by the catch below.
            dataSource.setMaxTotal(env.getRequiredProperty("database.pool.maxactive", Integer.class));
            dataSource.setMaxIdle(env.getRequiredProperty("database.pool.maxidle", Integer.class));
            dataSource.setMinIdle(env.getRequiredProperty("database.pool.minidle", Integer.class));
            dataSource.setMaxWaitMillis(env.getRequiredProperty("database.pool.maxwait", Long.class));
            dataSource.setTimeBetweenEvictionRunsMillis(env.getRequiredProperty("database.pool.evictionrunstime", Integer.class));
            dataSource.setRemoveAbandonedTimeout(env.getRequiredProperty("database.pool.removeabandontimeout", Integer.class));
            dataSource.setRemoveAbandonedOnMaintenance(env.getRequiredProperty("database.pool.removeabandon", Boolean.class));
            dataSource.setLogAbandoned(env.getRequiredProperty("database.pool.logabandon", Boolean.class));
            dataSource.setValidationQuery(env.getRequiredProperty("database.pool.validationquery"));
            dataSource.setValidationQueryTimeout(env.getRequiredProperty("database.pool.validationquerytimeout", Integer.class));
            // Together with the validation query set above, every connection handed out by the
            // pool is checked first, so stale connections are not returned to callers.
            dataSource.setTestOnBorrow(true);

            // The driver check ignores case, and dbms.module.name is required only on this branch,
            // so non-Oracle setups need not define it.
            if (dataSource.getDriverClassName().toLowerCase().contains("oracle")) {

                dataSource.setConnectionInitSqls(Arrays.asList(String.format("call DBMS_APPLICATION_INFO.set_module('%s', null)", env
                        .getRequiredProperty("dbms.module.name"))));
            }

            // Actively try to test the given connection to
            // avoid a dataSource which is not working.
            Connection connection = dataSource.getConnection();
            // Closing a pooled connection hands it back to the pool, so this startup check does
            // not use up one of the maxTotal slots.
            connection.close();

            return dataSource;
        } catch (Exception ex) {
            // The context is closed before the exception is thrown, so the application does not
            // keep starting up without a database.
            context.close();
            LOG.error("could not properly instantiate database connection: {}", ex.getMessage());
            throw new BeanCreationException("could not properly instantiate database connection", ex);
        }
    }

}
