package de.fenmenia.database;

/**
 * Schema names as compile-time constants, so they can also be used inside annotation values.
 */
public interface DatabaseSchema {

    /**
     * The database schema name.
     */
    String CENTRAL = "D_CENTRAL";

    /**
     * The database schema name.
     */
    String USER = "D_USER";

    /**
     * The database schema name.
     */
    String DIGISTYLE = "DIGISTYLE";

    /**
     * The database schema name.
     */
    String PUBLISH = "D_PUBLISH";

}
