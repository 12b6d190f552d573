package com.veldemex.agenttesttoolkit.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Captures game-log lines during a test operation through an appender on the root logger.
 * A {@link Watch} from {@link #watch} keeps the FIRST line containing the watched text.
 */
public final class LogLineTap {

    /** Lines longer than this are cut. */
    public static final int MAX_LINE = 1000;
    /**
     * Uninstall removes the appender by this name.
     */
    static final String APPENDER_NAME = "AgentTestToolkitLogLineTap";
    /**
     * Toolkit echo lines carry this plain-text tag; they never feed a capture.
     */
    static final String TOOLKIT_PREFIX = "[DevToolkit]";

    /**
     * A captured line: its formatted text and the name of the thread it was logged on.
     */
    public static final class Line {

        private final String text;
        private final String thread;

        Line(String text, String thread) {
            this.text = text;
            this.thread = thread;
        }

        public String getText() {
            return text;
        }

        /** @return the thread the line was logged on; "" when unknown */
        public String getThread() {
            return thread;
        }
    }

    /**
     * One capture. Offering is thread-safe: concurrent matches keep a single winner.
     */
    public static final class Watch {

        private final String text;
        private final AtomicReference<Line> first = new AtomicReference<>();

        private Watch(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /** @return the first matching line, or {@code null} while nothing has matched */
        public Line match() {
            return first.get();
        }

        void offer(Line line) {
            // The get check skips the substring search once matched; compareAndSet keeps a single
            // winner when two threads pass the check together.
            if (first.get() == null && line.getText().contains(text)) {
                first.compareAndSet(null, line);
            }
        }
    }

    /**
     * Copy-on-write because take iterates from logging threads without LOCK while watch and end
     * change the list under it.
     */
    private static final List<Watch> WATCHES = new CopyOnWriteArrayList<>();
    private static final Object LOCK = new Object();
    /**
     * installer, installed and installedOn are read and written only under LOCK; installedOn is
     * the configuration the appender was added to.
     */
    private static Installer installer = new Log4jInstaller();
    private static Appender installed;
    private static Object installedOn;

    private LogLineTap() {
    }

    /**
     * Register a watch, installing the appender on the first watch.
     *
     * @param text substring to catch, in its exact case
     * @return the live watch, or {@code null} when the appender could not be installed
     * @throws IllegalArgumentException {@code text} is null or empty
     */
    public static Watch watch(String text) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("a watch needs a text");
        }
        synchronized (LOCK) {
            // Only the first watch installs; later watches share the one appender.
            if (installed == null) {
                Appender appender = new Appender();
                Object configuration = installer.install(appender);
                // Nothing was installed and no watch is registered, so the caller has nothing to
                // end.
                if (configuration == null) {
                    return null;
                }
                installed = appender;
                installedOn = configuration;
            }
            Watch watch = new Watch(text);
            WATCHES.add(watch);
            return watch;
        }
    }

    /**
     * Drop a watch, uninstalling the appender with the last one.
     *
     * @param watch watch to drop; {@code null} is a no-op
     */
    public static void end(Watch watch) {
        if (watch == null) {
            return;
        }
        synchronized (LOCK) {
            // Removing an unknown or already-ended watch changes nothing; only emptying the list
            // uninstalls.
            WATCHES.remove(watch);
            if (WATCHES.isEmpty() && installed != null) {
                Appender appender = installed;
                installed = null;
                installer.uninstall(appender, installedOn);
                installedOn = null;
            }
        }
    }

    /**
     * Re-install the appender on the CURRENT log configuration when it has changed since the
     * install.
     */
    public static void refresh() {
        synchronized (LOCK) {
            if (installed == null) {
                return;
            }
            Object now = installer.current();
            // Identity comparison: the same configuration object means no reload since install. An
            // unreadable current configuration leaves the tap as it is.
            if (now == null || now == installedOn) {
                return;
            }
            // Strip the appender from the old configuration first; a fresh appender follows
            // because uninstall stops the old one.
            installer.uninstall(installed, installedOn);
            Appender appender = new Appender();
            Object configuration = installer.install(appender);
            // If reinstalling fails, the tap becomes unarmed while watches stay registered; the
            // next watch call retries installing.
            installed = configuration == null ? null : appender;
            installedOn = configuration;
        }
    }

    /** @return whether the tap is installed */
    public static boolean isArmed() {
        synchronized (LOCK) {
            return installed != null;
        }
    }

    /** The appender's body: everything that can throw lives in the caller's catch. */
    static void take(String loggerName, String message, String thread) {
        // Cheap checks come first; toolkit lines are dropped so the toolkit's own echo of a
        // watched text cannot satisfy the watch.
        if (message == null || WATCHES.isEmpty() || isOwnLogger(loggerName)
                || isToolkitLine(message)) {
            return;
        }
        // Matching sees only the cut text, so a watched text lying past MAX_LINE characters never
        // matches.
        Line line = new Line(cut(message), thread == null ? "" : thread);
        for (Watch watch : WATCHES) {
            watch.offer(line);
        }
    }

    /**
     * The toolkit's own lines never feed a capture: they carry the toolkit logger's name or the
     * tag.
     */
    static boolean isOwnLogger(String loggerName) {
        return ToolkitLog.LOGGER_NAME.equals(loggerName);
    }

    static boolean isToolkitLine(String message) {
        return message.contains(TOOLKIT_PREFIX);
    }

    /** A line past {@link #MAX_LINE} keeps its head only. */
    public static String cut(String line) {
        if (line == null) {
            return "";
        }
        // Example: a 1500-character line keeps its first 1000 characters.
        return line.length() <= MAX_LINE ? line : line.substring(0, MAX_LINE);
    }

    /** Test hook: ends all watches and swaps the installer; {@code null} restores Log4j. */
    static void useInstallerForTesting(Installer next) {
        synchronized (LOCK) {
            // The list's iterator works on a snapshot, so end may remove while iterating; LOCK is
            // reentrant for end. The last end uninstalls through the old installer before the
            // swap.
            for (Watch watch : WATCHES) {
                end(watch);
            }
            installer = next == null ? new Log4jInstaller() : next;
        }
    }

    /** Log configuration access, isolated for tests. */
    interface Installer {

        /**
         * Install the appender.
         *
         * @return an opaque configuration handle, or {@code null} when nothing was installed
         */
        Object install(Appender appender);

        /** @return the handle of the CURRENT configuration, or {@code null} when unreadable */
        Object current();

        void uninstall(Appender appender, Object configuration);
    }

    static final class Appender extends AbstractAppender {

        Appender() {
            // No filter or layout: take reads the formatted message itself. Exceptions are ignored
            // by the appender base.
            super(APPENDER_NAME, null, null, true);
        }

        @Override
        public void append(LogEvent event) {
            try {
                take(event.getLoggerName(),
                        event.getMessage() == null ? null : event.getMessage().getFormattedMessage(),
                        event.getThreadName());
            } catch (Throwable ignored) {
                // the tap must never break the game's logging
            }
        }
    }

    private static final class Log4jInstaller implements Installer {

        @Override
        public Object install(Appender appender) {
            LoggerContext context = context();
            if (context == null) {
                return null;
            }
            // Started before being attached, so it is running when the first event arrives.
            appender.start();
            Configuration configuration = context.getConfiguration();
            LoggerConfig root = configuration.getRootLogger();
            // Attached at INFO: only INFO and more severe events reach take.
            root.addAppender(appender, Level.INFO, null);
            // Existing loggers keep the old setup until updated.
            context.updateLoggers();
            return configuration;
        }

        @Override
        public Object current() {
            LoggerContext context = context();
            return context == null ? null : context.getConfiguration();
        }

        @Override
        public void uninstall(Appender appender, Object configuration) {
            // Strip from the configuration it was installed on, which may no longer be current.
            if (configuration instanceof Configuration) {
                ((Configuration) configuration).getRootLogger().removeAppender(appender.getName());
            }
            LoggerContext context = context();
            // Loggers are refreshed only when the stripped configuration is still the active one.
            if (context != null && context.getConfiguration() == configuration) {
                context.updateLoggers();
            }
            // Stopped last, after it is detached.
            appender.stop();
        }

        private static LoggerContext context() {
            // A logger that is not Log4j core gives no context, so installing reports nothing
            // installed.
            Object logger = LogManager.getLogger(ToolkitLog.LOGGER_NAME);
            if (!(logger instanceof Logger)) {
                return null;
            }
            return ((Logger) logger).getContext();
        }
    }
}
