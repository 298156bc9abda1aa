/*
 * Base for reports that serialize themselves as UTF-8 JSON into a temporary file in the app cache
 * directory, then can copy that file to external storage. A subclass supplies writeJson for the
 * content and getFileName for the backup name. serialize must succeed before backup, because
 * tempFile is set only there. A later serialize replaces the earlier file, and finalize deletes it
 * when the object is collected.
 */
package com.velnovel.android.mdm.client.common.report;

import android.content.Context;
import android.os.Environment;
import android.util.JsonWriter;

import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public abstract class JsonReport implements Report
{
    protected Context context;
    /**
     * Null until serialization succeeds, and reset to null after any failure or deletion.
     */
    private File      tempFile;

    protected JsonReport(Context context)
    {
        this.context = context;
    }

    @Override
    protected void finalize() throws Throwable
    {
        this.deleteTemporaryFile();
    }

    @Override
    public final boolean serialize()
    {
        return this.serializeToTemporaryFile();
    }

    @Override
    public final void backup()
    {
        // The destination ends with getFileName, so each subclass backs up under its own name in
        // mdm/backup. The source is the file written by the last successful serialize.
        CommonUtils.copyFile(this.tempFile, new File(Environment.getExternalStorageDirectory() + "/mdm/backup/" + this.getFileName()));
    }

    /**
     * Serialize the report to a temporary file
     * 
     * @return True if creation was successful, otherwise, false.
     */
    private boolean serializeToTemporaryFile()
    {
        Logger.format("--> serializeToTemporaryFile()", new Object[0]);

        try
        {
            this.createTemporaryFile();

            FileOutputStream file_output_stream    = new FileOutputStream(this.tempFile);
            OutputStreamWriter output_stream_writer = new OutputStreamWriter(file_output_stream, "UTF-8");
            JsonWriter writer = new JsonWriter(output_stream_writer);

            // A two-space indent makes the output pretty-printed rather than a single line.
            writer.setIndent("  ");

            this.writeJson(writer);

            writer.close();

            file_output_stream.flush();
            file_output_stream.close();
        }
        catch (Exception e)
        {
            // Catches every exception, including runtime ones thrown inside a subclass's
            // writeJson, so a failing report yields false and no leftover file instead of
            // propagating.
            String error_message = Logger.format("Error creating mdm_server.json file [%s]", e.getMessage());

            Logger.logFault("AutomationReport", error_message);

            this.deleteTemporaryFile();

            return false;
        }

        return true;
    }

    /**
     * Delete temporary file if it exists, and then create a new one
     * 
     * @throws IOException
     */
    private void createTemporaryFile() throws IOException
    {
        // Deleting first keeps at most one temporary file per report when serialize is called
        // again.
        this.deleteTemporaryFile();
        this.tempFile = File.createTempFile("mdm_automation", "json", context.getCacheDir());
    }

    /**
     * Delete temporary file and set to null
     */
    private void deleteTemporaryFile()
    {
        if (this.tempFile != null)
        {
            this.tempFile.delete();
            this.tempFile = null;
        }
    }

    protected abstract String getFileName();

    protected abstract void writeJson(JsonWriter writer) throws IOException;
}
