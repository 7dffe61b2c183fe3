package com.calrolia.util;

import java.io.File;

/**
 * The CLSDefines class holds the constants shared by the Calrolia utilities.
 */
public class CLSDefines {
    /** The lowest Java version that distributables require */
    public static final String JAVA_VERSION_1_7 = "1.7";
    /** The version of the running Java */
    public static final String JAVA_VERSION = System.getProperty("java.version");
    /** The folder the program was started in, where the installer runs */
    public static final File INSTALLATION_DIRECTORY = new File(System.getProperty("user.dir"));
}
