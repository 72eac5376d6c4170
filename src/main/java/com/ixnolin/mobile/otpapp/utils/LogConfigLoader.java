/*
 * Reads the stored level and folder from OtpSharedPref off the main thread and sets the root
 * logback logger to that level. It then replaces the file appender: any appender already attached
 * under the shared name is detached and stopped first, so repeated runs leave at most one. When
 * the level is OFF it stops after that removal. Otherwise it builds a pattern encoder and a file
 * appender, both bound to the running logger context, and attaches the appender to the root.
 */
package com.ixnolin.mobile.otpapp.utils;

import android.os.AsyncTask;
import android.os.Environment;

import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

/**
 * Applies the stored slf4j log level and folder to logback: the root logger takes the level
 * (OFF unless another is stored), and below OFF the app's log lines also go to a file in the
 * stored folder on external storage.
 */
public class LogConfigLoader extends AsyncTask<Void, Void, Void> {
    /**
     * A later run finds the old appender by this name to detach it, and the tests detach it by the
     * same string.
     */
    static final String FILE_APPENDER_NAME = "FILE";
    static final String LOG_FILE_NAME = "otp-app.log";

    @Override
    protected Void doInBackground(Void... params) {
        OtpSharedPref otpSharedPref = OtpSharedPref.getInstance();
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // Level.toLevel falls back to OFF for a null or unrecognised string, so logging stays off
        // until a level is stored.
        Level level = Level.toLevel(otpSharedPref.getLogLevel(), Level.OFF);
        root.setLevel(level);
        Appender<ILoggingEvent> previous = root.getAppender(FILE_APPENDER_NAME);
        if (previous != null) {
            root.detachAppender(previous);
            previous.stop();
        }
        // Because this return comes after the removal, switching to OFF also stops writing to the
        // earlier file.
        if (level == Level.OFF) {
            return null;
        }

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // The encoder needs its context before start, and it has to be started before the appender
        // uses it.
        encoder.setContext(loggerContext);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setName(FILE_APPENDER_NAME);
        fileAppender.setContext(loggerContext);
        // The folder name is taken relative to external storage: with folder otp-logs the file
        // becomes otp-logs/otp-app.log there.
        File folder = new File(Environment.getExternalStorageDirectory(), otpSharedPref.getLogFolder());
        fileAppender.setFile(new File(folder, LOG_FILE_NAME).getAbsolutePath());
        fileAppender.setEncoder(encoder);
        // A logback appender that has not been started does not write events, so it is started
        // before it is attached.
        fileAppender.start();
        root.addAppender(fileAppender);
        return null;
    }
}
