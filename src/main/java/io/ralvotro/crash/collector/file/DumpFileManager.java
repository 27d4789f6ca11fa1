/*
 * Stores each report as its own JSON file in the directory named by IMQACrashAgent.GetCachePath,
 * and lets callers list, read and delete the files by name. One shared instance serves every
 * caller. File names come from createTempFile, so reports never overwrite each other.
 */
package io.ralvotro.crash.collector.file;

import android.content.Context;

import io.ralvotro.crash.IMQACrashAgent;
import io.ralvotro.crash.report.ErrorReport;

import org.json.JSONException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Keeps each unsent report as one JSON file in the agent's "imqa" cache folder.
 */
public class DumpFileManager {

    private static final DumpFileManager instance = new DumpFileManager();

    public static DumpFileManager getInstance(Context context) {
        return instance;
    }

    private File getDir() {
        return new File(IMQACrashAgent.GetCachePath());
    }

    public void saveDumpData(ErrorReport report) throws IOException, JSONException {
        // The name starts with "dump" and ends with ".json"; the directory must already exist, or
        // createTempFile throws IOException.
        try (Writer writer = new FileWriter(File.createTempFile("dump", ".json", getDir()))) {
            writer.write(report.toJSONObject().toString());
        }
    }

    public String[] getFileList() {
        String[] list = getDir().list();
        // list() returns null when the directory is missing or unreadable; returning an empty
        // array saves callers a null check.
        return list == null ? new String[0] : list;
    }

    /**
     * The caller owns the returned Reader and must close it.
     */
    public Reader readDumpFile(String name) throws IOException {
        return new FileReader(new File(getDir(), name));
    }

    public void deleteDumpFile(String name) {
        new File(getDir(), name).delete();
    }
}
