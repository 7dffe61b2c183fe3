package com.calrolia.util;

import java.util.Locale;

/**
 * The CLSOperatingSystem enumeration tells which kind of operating system the program runs on.
 */
public enum CLSOperatingSystem {
    WINDOWS,
    UNIX,
    OTHER;

    /**
     * @return The operating system named by the os.name property
     */
    public static CLSOperatingSystem getOS() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

        if (name.startsWith("windows"))
            return WINDOWS;
        if (name.contains("linux") || name.contains("mac") || name.contains("nix") || name.contains("bsd")
                || name.contains("sunos") || name.contains("aix"))
            return UNIX;
        return OTHER;
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }

    public boolean isUnix() {
        return this == UNIX;
    }
}
