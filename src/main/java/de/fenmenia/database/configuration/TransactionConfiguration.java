/*
 * Turns on annotation-driven transactions in the integration-test and production profiles and
 * backs them with a JDBC DataSourceTransactionManager. That manager binds one connection from the
 * injected DataSource to the thread for each transaction.
 */
package de.fenmenia.database.configuration;

import de.fenmenia.configuration.RootConfiguration;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableTransactionManagement
@Profile({"INTEGRATIONTEST", "PRODUCTION"})
@RootConfiguration
public class TransactionConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionConfiguration.class);

    @Resource
    private ApplicationContext context;

    /**
     * The transactionManager.
     *
     * @param dataSource
     *            the dataSource
     * @return the platform transaction manager
     */
    @Bean
    @Resource
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        // Spring resolves the dataSource parameter by type, so the active profile must offer
        // exactly one DataSource bean or a primary one.
        LOG.info("initializing DataSourceTransactionManager ...");
        return new DataSourceTransactionManager(dataSource);
    }
}
