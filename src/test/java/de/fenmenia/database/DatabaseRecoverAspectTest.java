/*
 * Starts the Root configuration together with a test configuration under INTEGRATIONTEST, so the
 * advice from the root wraps the transactional Writer. Each test queues failures in the writer,
 * calls write, and checks how many attempts ran, what came back or was thrown, and which rows
 * stayed. Every attempt inserts its row before it throws, so a missing row shows that attempt's
 * transaction was rolled back.
 */
package de.fenmenia.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.fenmenia.configuration.WebAppInitializer;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The root context of the start under INTEGRATIONTEST, with an H2 DataSource and a transactional caller.
 */
class DatabaseRecoverAspectTest {

    private AnnotationConfigApplicationContext context;

    private Writer writer;

    private JdbcTemplate jdbc;

    @BeforeEach
    void start() {
        context = new AnnotationConfigApplicationContext();
        // Set before refresh, or TestConfiguration, which needs this profile, would be skipped.
        context.getEnvironment().setActiveProfiles("INTEGRATIONTEST");
        context.register(WebAppInitializer.Root.class, TestConfiguration.class);
        context.refresh();
        writer = context.getBean(Writer.class);
        // A separate template for setup and checks, outside any transaction of the writer.
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        // The named in-memory database outlives the context, so the table is dropped after each
        // test to let the next one create it again.
        jdbc.execute("CREATE TABLE entry (val VARCHAR(20))");
    }

    @AfterEach
    void close() {
        jdbc.execute("DROP TABLE entry");
        context.close();
    }

    /**
     * Only the error code varies between tests: 4068 is the code that is retried, 942 one that is
     * not.
     */
    private static UncategorizedSQLException sqlFailure(int errorCode) {
        return new UncategorizedSQLException("write", "INSERT", new SQLException("failed", "72000", errorCode));
    }

    private List<String> entries() {
        return jdbc.queryForList("SELECT val FROM entry", String.class);
    }

    @Test
    void ora04068RunsTheCallOnceMoreInANewTransaction() {
        writer.failWith(sqlFailure(4068));

        // The first attempt inserts a1 and throws, is rolled back, and the second inserts a2 and
        // returns it.
        assertEquals("a2", writer.write("a"));

        assertEquals(2, writer.calls());
        assertEquals(Arrays.asList("a2"), entries());
    }

    @Test
    void secondOra04068IsThrown() {
        UncategorizedSQLException second = sqlFailure(4068);
        writer.failWith(sqlFailure(4068), second);

        // The second failure is thrown as it was given, and both attempts are rolled back, so the
        // table stays empty.
        assertSame(second, assertThrows(UncategorizedSQLException.class, () -> writer.write("a")));
        assertEquals(2, writer.calls());
        assertEquals(0, entries().size());
    }

    @Test
    void otherFailuresAreThrownUnchangedAndRolledBack() {
        RuntimeException otherCode = sqlFailure(942);
        RuntimeException other = new IllegalStateException("no database error");
        writer.failWith(otherCode, other);

        assertSame(otherCode, assertThrows(RuntimeException.class, () -> writer.write("a")));
        assertSame(other, assertThrows(RuntimeException.class, () -> writer.write("b")));
        // Each write ran once, so neither failure led to a further attempt.
        assertEquals(2, writer.calls());
        assertEquals(0, entries().size());
    }

    @Configuration
    @Profile("INTEGRATIONTEST")
    static class TestConfiguration {

        @Bean
        DataSource dataSource() {
            // DB_CLOSE_DELAY=-1 keeps the in-memory data between the fresh connections this
            // DataSource opens.
            return new DriverManagerDataSource("jdbc:h2:mem:retry;DB_CLOSE_DELAY=-1", "sa", "");
        }

        @Bean
        Writer writer(DataSource dataSource) {
            // Created as a bean so that the advice of the root configuration wraps it.
            return new Writer(new JdbcTemplate(dataSource));
        }
    }

    /**
     * Stands for the callers of the back end: writes a row, then throws the next of the given failures, if any.
     */
    static class Writer {

        private final JdbcTemplate jdbc;

        /**
         * Failures are taken in the order given, one per attempt.
         */
        private final Deque<RuntimeException> failures = new ArrayDeque<>();

        private int calls;

        Writer(JdbcTemplate jdbc) {
            this.jdbc = jdbc;
        }

        @Transactional
        public String write(String value) {
            calls++;
            // Checked on each attempt, so a repeated call that ran outside a transaction would end
            // here.
            if (!TransactionSynchronizationManager.isActualTransactionActive()) {
                throw new IllegalStateException("no transaction");
            }
            // The attempt number in the value shows which attempt's row was committed, e.g. a2.
            jdbc.update("INSERT INTO entry VALUES (?)", value + calls);
            if (!failures.isEmpty()) {
                throw failures.poll();
            }
            return value + calls;
        }

        /**
         * Appends to the queue, so failures given over several calls are used in turn.
         */
        public void failWith(RuntimeException... next) {
            failures.addAll(Arrays.asList(next));
        }

        public int calls() {
            return calls;
        }
    }
}
