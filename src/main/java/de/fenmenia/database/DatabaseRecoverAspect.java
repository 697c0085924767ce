package de.fenmenia.database;

import de.fenmenia.aspects.BaseAnnotationAspect;

import java.sql.SQLException;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Retries a transactional method once when it has crashed with error code 4068, i.e. because a package it
 * depends on has been changed or recompiled.
 */
@Component
public class DatabaseRecoverAspect extends BaseAnnotationAspect<Transactional> {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseRecoverAspect.class);

    private static final long serialVersionUID = 1956081135310117976L;

    /**
     * At most two attempts run: a failure of the retried call is thrown straight out, since it
     * happens inside the catch block.
     */
    @Override
    public Object around(MethodInvocation invocation, Transactional annotation) throws Throwable {
        try {

            return super.around(invocation, annotation);

        } catch (Exception ex) {

            if (ex instanceof UncategorizedSQLException) {
                // Spring builds this exception from an SQLException, so its cause is that
                // SQLException.
                SQLException sql = (SQLException) ex.getCause();

                LOG.error("exception occured with error code {}", sql.getErrorCode());

                // ORA-04068 is treated as a recoverable exception
                if (sql.getErrorCode() == 4068) {

                    LOG.error("retrying after package recompile");

                    // only retry the call once
                    return super.around(invocation, annotation);
                }
            }

            // Any other exception, including other SQL error codes, is rethrown unchanged.
            throw ex;
        }
    }

}
