package de.fenmenia.database.exception;

import com.google.common.collect.Lists;

public class PackageCallUnsuccessfulException extends RuntimeException {

    private static final long serialVersionUID = -200201783304642373L;

    /**
     * Exception implies, that a package call was unsuccessful.
     *
     * @param packageName
     *            the name of the called package
     * @param arguments
     *            the arguments of the call
     */
    public PackageCallUnsuccessfulException(String packageName, Object... arguments) {
        // For example ("PKG", 1, "a") gives "Package PKG with [1, a] Unsuccessful!".
        super("Package " + packageName + " with " + Lists.newArrayList(arguments) + " Unsuccessful!");
    }

}
