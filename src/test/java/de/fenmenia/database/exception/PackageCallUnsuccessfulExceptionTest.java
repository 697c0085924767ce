/*
 * Checks that the message shows the package name and the call arguments, in list form, within a
 * fixed text.
 */
package de.fenmenia.database.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PackageCallUnsuccessfulExceptionTest {

    @Test
    void messageNamesPackageAndArguments() {
        assertEquals("Package PKG with [1, a] Unsuccessful!", new PackageCallUnsuccessfulException("PKG", 1, "a").getMessage());
    }
}
