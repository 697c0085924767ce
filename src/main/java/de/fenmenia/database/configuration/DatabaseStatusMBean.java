package de.fenmenia.database.configuration;

/**
 * Standard MBean rule: the interface is named after DatabaseStatus plus "MBean". Each getter
 * becomes a read-only JMX attribute.
 */
public interface DatabaseStatusMBean {

    /**
     * Gibt zurück, welches die aktuelle Datenbankurl ist die in der Applikation eingetragen ist.
     *
     * @return URL der Datenbank
     */
    String getDatabaseUrl();

    /**
     * Gibt den Username für die Datenbankverbindung zurück.
     *
     * @return den Username für die Datenbankverbindung
     */
    String getDatabaseUsername();

    /**
     * Gibt zurück ob eine Verbindung zur Datenbank hergestellt werden konnte.
     *
     * @return "OK", wenn die Verbindung hergestellt werden konnte, sonst "ERROR".
     */
    String getDatabaseStatus();

}
