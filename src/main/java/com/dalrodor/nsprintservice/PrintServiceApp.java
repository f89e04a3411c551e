/*
 * Sets up file logging at process start. An XLog file printer writes into a Logs folder in the
 * app's external files directory, one file per date; it deletes files older than LOG_MAX_TIME and
 * opens each new file with a device information header. A Timber tree is planted only when that
 * folder exists or can be made. That tree forwards to the printer only the entries that carry a
 * throwable at INFO level or above.
 */
package com.dalrodor.nsprintservice;

import android.app.Application;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.elvishew.xlog.printer.file.writer.SimpleWriter;

import java.io.File;

import timber.log.Timber;

public class PrintServiceApp extends Application {

    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    private static final long LOG_MAX_TIME = (DateUtils.DAY_IN_MILLIS * 7);
    /**
     * Static so CrashReportingTree can reach it; it stays null if setup fails.
     */
    private static Printer filePrinter;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            File logDirectory = getApplicationContext().getExternalFilesDir("Logs");

            // Without a usable folder, neither the printer nor the tree is set up, so this code
            // plants no Timber tree.
            if (logDirectory.exists() || logDirectory.mkdirs()) {
                XLog.init(LogLevel.ALL);
                filePrinter = new FilePrinter
                        .Builder(logDirectory.getAbsolutePath())
                        .fileNameGenerator(new DateFileNameGenerator())
                        .cleanStrategy(new FileLastModifiedCleanStrategy(LOG_MAX_TIME))
                        .flattener(new ClassicFlattener())
                        .writer(new SimpleWriter(){
                            @Override
                            public void onNewFileCreated(File file) {
                                super.onNewFileCreated(file);
                                StringBuilder builder = new StringBuilder();
                                builder.append("\n>>>>>>>>>>>>>>>> Info Dispositivo >>>>>>>>>>>>>>>>");
                                builder.append("\nFabricante         : ").append(Build.MANUFACTURER);
                                builder.append("\nModelo             : ").append(Build.MODEL);
                                builder.append("\nVersion            : ").append(Build.VERSION.RELEASE);
                                builder.append("\nSDK Android        : ").append(Build.VERSION.SDK_INT);
                                builder.append("\nApp VersionName    : ").append("1.0");
                                builder.append("\nApp VersionCode    : ").append(2);
                                builder.append("\n<<<<<<<<<<<<<<<< Info Dispositivo <<<<<<<<<<<<<<<<\n\n");
                                appendLog(builder.toString());
                            }
                        })
                        .build();
                Timber.plant(new CrashReportingTree());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class CrashReportingTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            try {
                // Entries below INFO and any entry without a throwable are dropped: Timber.e(ex,
                // msg) is written, but Timber.e(msg) is not.
                if (priority == Log.VERBOSE || priority == Log.DEBUG || t == null)
                    return;

                if (filePrinter != null)
                    XLog.printers(filePrinter).tag(tag).log(priority, message, t);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
