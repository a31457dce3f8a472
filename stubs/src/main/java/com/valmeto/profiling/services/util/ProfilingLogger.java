// Stand-in for the profiling service's logger: writes through java.util.logging under the class's name.
package com.valmeto.profiling.services.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProfilingLogger {
    private final Logger logger;

    private ProfilingLogger(Logger logger) {
        this.logger = logger;
    }

    public static ProfilingLogger getLogger(Class<?> type) {
        return new ProfilingLogger(Logger.getLogger(type.getName()));
    }

    /** the directory the service writes its logs and reject files to: the profiling.log.dir setting, else the temp directory */
    public static String getLogDirectory() {
        return System.getProperty("profiling.log.dir", System.getProperty("java.io.tmpdir"));
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, t.getMessage(), t);
    }
}
