// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.logging;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Gives each class a log that hands its messages on to java.util.logging, under the class's name.
 */
public final class StaticLoggerFactory
{
    private StaticLoggerFactory()
    {
    }

    public static Log getLogger(Class<?> type)
    {
        return new Log(Logger.getLogger(type.getName()));
    }

    /**
     * Messages may hold {} where the arguments go, in order. A Throwable as the last argument with
     * no {} left for it is logged as the cause.
     */
    public static final class Log
    {
        private final Logger logger;

        private Log(Logger logger)
        {
            this.logger = logger;
        }

        public void debug(String message, Object... arguments)
        {
            log(Level.FINE, message, arguments);
        }

        public void warn(String message, Object... arguments)
        {
            log(Level.WARNING, message, arguments);
        }

        public void error(String message, Object... arguments)
        {
            log(Level.SEVERE, message, arguments);
        }

        private void log(Level level, String message, Object[] arguments)
        {
            if (!logger.isLoggable(level))
            {
                return;
            }
            StringBuilder text = new StringBuilder();
            String rest = String.valueOf(message);
            int used = 0;
            int at;
            while (used < arguments.length && (at = rest.indexOf("{}")) >= 0)
            {
                text.append(rest, 0, at).append(arguments[used++]);
                rest = rest.substring(at + 2);
            }
            text.append(rest);
            LogRecord record = new LogRecord(level, text.toString());
            record.setLoggerName(logger.getName());
            record.setSourceClassName(logger.getName());
            record.setSourceMethodName(null);
            if (used < arguments.length && arguments[arguments.length - 1] instanceof Throwable)
            {
                record.setThrown((Throwable)arguments[arguments.length - 1]);
            }
            logger.log(record);
        }

        @Override
        public String toString()
        {
            return "log " + Objects.toString(logger.getName());
        }
    }
}
