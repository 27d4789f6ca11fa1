package io.ralvotro.crash.clientinterface;

import io.ralvotro.core.CoreContext;
import io.ralvotro.crash.collector.file.DumpFileManager;
import io.ralvotro.crash.common.Sender;
import io.ralvotro.crash.common.StateData;
import io.ralvotro.crash.report.ErrorRank;
import io.ralvotro.crash.report.ErrorReport;
import io.ralvotro.crash.report.ErrorReportFactory;

import java.util.concurrent.TimeUnit;

/**
 * Installs itself as the default handler; reports each uncaught throwable, then hands it on to
 * the handler that was there before.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public UncaughtExceptionHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            ErrorReport er = ErrorReportFactory.CreateErrorReport(throwable, "", ErrorRank.Unhandle, StateData.AppContext, StateData.uuid);
            // The process ends once the crash is handed on, so a direct upload is awaited.
            if (CoreContext.getInstance().getOption().getCrashDirectUploadFlag()) {
                Sender.sendException(er, StateData.ServerAddress + "/client/send/exception").get(10, TimeUnit.SECONDS);
            } else {
                DumpFileManager.getInstance(StateData.AppContext).saveDumpData(er);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
