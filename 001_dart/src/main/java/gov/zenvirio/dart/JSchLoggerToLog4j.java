/*
 * Adapts JSch's log callbacks to a Log4j logger, mapping each JSch level to the Log4j level of the
 * same name.
 */
package gov.zenvirio.dart;

import com.jcraft.jsch.Logger;

import org.apache.logging.log4j.LogManager;

public class JSchLoggerToLog4j implements Logger {
    private static final org.apache.logging.log4j.Logger _log = LogManager.getLogger(JSchLoggerToLog4j.class);
    @Override
    public boolean isEnabled(int level) {
        // Reports every level as enabled, so JSch hands over all messages and Log4j's own
        // configuration does the filtering.
        return true;
    }
    @Override
    public void log(int level, String message) {
        // A level outside these five is silently dropped.
        switch( level ) {
        case DEBUG:
            _log.debug(message);
            break;
        case INFO:
            _log.info(message);
            break;
        case WARN:
            _log.warn(message);
            break;
        case ERROR:
            _log.error(message);
            break;
        case FATAL:
            _log.fatal(message);
            break;
        }
    }
}
