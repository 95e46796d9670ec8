package io.embrace.android.gradle.swazzler;

import io.embrace.android.gradle.swazzler.plugin.ProjectPropertiesKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logging;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper Logger class which provides additional functionality for dealing with issues regarding logging in the console
 * @param <T> The Class to be logged
 */
public final class Logger<T>
{

    /**
     * Log levels for Embrace
     */
    public enum EmbraceLogLevel
    {
        /**
         * The numbers order the levels. A message goes through error() when the configured level's
         * number is at or below the message's own. So DEBUG (0) raises debug, info and warn, INFO
         * (1) raises info and warn, and DEFAULT (4) raises nothing.
         */
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3),
        DEFAULT(4);

        private int logLevel;


        EmbraceLogLevel(int logLevel)
        {
            this.logLevel = logLevel;
        }


        /**
         * Allows retrieval of a EmbraceLogLevel by using a string, incase the log level needs to be overriden via a gradle flag
         * @param logLevelString  String value of the preferred log level
         * @return  The matching EmbraceLogLevel value
         */
        @Nullable
        public static EmbraceLogLevel forName(@Nullable String logLevelString)
        {
            // Matching ignores case, so "warn" and "WARN" both resolve. A null or unknown name
            // matches nothing, and the method returns null.
            Optional<EmbraceLogLevel> logLevel = Arrays.stream(EmbraceLogLevel.values())
                    .filter(embraceLogLevel -> embraceLogLevel.name().equalsIgnoreCase(logLevelString)).findAny();

            if (logLevel.isPresent())
            {
                return logLevel.get();
            }

            return null;
        }


        /**
         * Simple string containing allowed values for an EmbraceLogLevel
         * @return Allowed values for an EmbraceLogLevel in String format
         */
        public static String valuesString()
        {
            // Lower-cased names in declaration order, giving "debug, info, warn, error, default".
            List<String> logLevels = new ArrayList<>();
            for (EmbraceLogLevel logLevel : EmbraceLogLevel.values())
            {
                logLevels.add(logLevel.name().toLowerCase());
            }

            return String.join(", ", logLevels);
        }


        int getLogLevel()
        {
            return this.logLevel;
        }
    }

    final org.gradle.api.logging.Logger logger;
    final String logFormat;
    /**
     * Static, so it is shared by every Logger instance: changing it changes the filtering of all
     * loggers at once.
     */
    private static EmbraceLogLevel logLevel = EmbraceLogLevel.DEFAULT;

    /**
     * Allows users with gradle flags to override the Embrace Log level
     * @param embraceLogLevelString The values to override the Embrace log level
     */
    public static void setEmbraceLogLevel(@Nullable String embraceLogLevelString)
    {

        EmbraceLogLevel embraceLogLevel = EmbraceLogLevel.forName(embraceLogLevelString);
        Logger<Logger> logger = newLogger(Logger.class);

        // Three outcomes. A known name sets the level. An unknown non-null name logs errors and
        // resets to DEFAULT. Null leaves the current level as it is and only logs a hint.
        if (embraceLogLevel != null)
        {
            logLevel = embraceLogLevel;
            // Logged after the assignment, so the new level applies to it: with DEBUG or INFO it
            // appears as an error-level line.
            logger.info("Embrace LogLevel set to " + logLevel.name());
        } else if (embraceLogLevelString != null)
        {
            logger.error(String.format("Unable to set Embrace Loglevel for value: \"%s\", using default instead", embraceLogLevelString));
            logger.error(String.format("valid options: %s", EmbraceLogLevel.valuesString()));
            logLevel = EmbraceLogLevel.DEFAULT;
        } else
        {
            logger.info(String.format("To configure an elevated log level, use the \"-P%s\" option", ProjectPropertiesKt.EMBRACE_LOG_LEVEL));
        }

    }


    Logger(final Class<T> clazz)
    {
        if (clazz == null)
        {
            throw new IllegalArgumentException("Class instance is null.");
        }
        this.logger = Logging.getLogger(clazz);
        // Every line gets this prefix, e.g. "[SwazzlerPlugin] [SwazzleManifest] Loaded swazzling
        // rules.".
        this.logFormat = "[SwazzlerPlugin] [" + clazz.getSimpleName() + "] %s";
    }


    /**
     * Logs a debugging message at the debug log level.
     *
     * @param msg Log message text.
     */
    public void debug(final String msg)
    {
        debug(msg, null);
    }


    /**
     * Logs a debugging message at the debug log level.
     *
     * @param msg       Log message text.
     * @param throwable Logged Throwable.
     */
    public void debug(final String msg, final Throwable throwable)
    {
        // True only when the level is DEBUG. Debug text then goes out at Gradle's error level, so
        // it shows even when Gradle hides debug output. Otherwise Gradle's own debug level
        // decides.
        if (logLevel.getLogLevel() <= EmbraceLogLevel.DEBUG.getLogLevel())
        {
            error("debug: " + msg, throwable);
        } else
        {
            log(LogLevel.DEBUG, msg, throwable);
        }
    }


    /**
     * Logs an informational message at the info log level.
     *
     * @param msg Log message text.
     */
    public void info(final String msg)
    {
        info(msg, null);
    }


    /**
     * Logs an informational message at the info log level.
     *
     * @param msg       Log message text.
     * @param throwable Logged Throwable.
     */
    public void info(final String msg, final Throwable throwable)
    {
        // The same rule as for debug: a configured DEBUG or INFO sends this through error() with
        // an "info: " prefix.
        if (logLevel.getLogLevel() <= EmbraceLogLevel.INFO.getLogLevel())
        {
            error("info: " + msg, throwable);
        } else
        {
            log(LogLevel.INFO, msg, throwable);
        }
    }


    /**
     * Logs a warning message at the warn log level.
     *
     * @param msg Log message text.
     */
    public void warn(final String msg)
    {
        warn(msg, null);
    }


    /**
     * Logs a warning message at the warn log level.
     *
     * @param msg       Log message text.
     * @param throwable Logged Throwable.
     */
    public void warn(final String msg, final Throwable throwable)
    {
        if (logLevel.getLogLevel() <= EmbraceLogLevel.WARN.getLogLevel())
        {
            error("warn: " + msg, throwable);
        } else
        {
            log(LogLevel.WARN, msg, throwable);
        }
    }


    /**
     * Logs an error message at the error log level.
     *
     * @param msg Log message text.
     */
    public void error(final String msg)
    {
        error(msg, null);
    }


    /**
     * Logs an error message at the error log level.
     *
     * @param msg       Log message text.
     * @param throwable Logged Throwable.
     */
    public void error(final String msg, final Throwable throwable)
    {
        // Errors are never filtered by the Embrace level and always use Gradle's error level.
        log(LogLevel.ERROR, msg, throwable);
    }


    void log(final LogLevel logLevel, final String msg, final Throwable throwable)
    {
        if (logLevel == null)
        {
            throw new IllegalArgumentException("Log level is null.");
        }
        // The message is passed as the argument to %s, so a '%' inside it is printed as it is
        // rather than parsed as a format.
        this.logger.log(logLevel, String.format(this.logFormat, msg), throwable);
    }


    public static <T> Logger<T> newLogger(final Class<T> clazz)
    {
        return new Logger<>(clazz);
    }
}
