/*
 * Streams the entity data into the file's local scratch path and reports the result to the
 * delegate, as onFileUpdated on success or onFileFailed on failure. Cancellation is checked before
 * the save and again before each callback, so a task cancelled mid-save reports nothing.
 */
package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.InputStream;

/**
 * Saves a file with the entity data provided
 */
public class FileSaveTask extends BaseTask {
    private static final String LOG_TAG = "Patcher";

    public FileSaveTask(InputStream dataStream, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate) {
        super(dataStream, patcherFile, fileAccessManager, delegate);
    }

    @Override
    public void run() {
        if (!isCancelled()) {
            try {
                Log.d(LOG_TAG, "FileSaveTask: Saving file: " + getPatcherFile().getFileName());
                // The target is the scratch path, not the local path. A false result and a thrown
                // exception both end in onFileFailed.
                boolean wasSuccess = getFileAccessManager().saveToFile(getPatcherFile().getLocalScratchPath(), getEntityStream(), PatcherUtil.getFileType());
                if (!wasSuccess) {
                    if (!isCancelled()) {
                        Log.e(LOG_TAG, "FileSaveTask: Failed saving file: " + getPatcherFile().getFileName());
                        getDelegate().onFileFailed(getPatcherFile());
                    }
                } else {
                    if (!isCancelled()) {
                        Log.d(LOG_TAG, "FileSaveTask: Successfully saved file: " + getPatcherFile().getFileName());
                        getDelegate().onFileUpdated(getPatcherFile());
                    }
                }
            } catch (Exception exp) {
                // The exception is logged and turned into a failure callback rather than rethrown,
                // so it never leaves run.
                if (!isCancelled()) {
                    Log.e(LOG_TAG, "FileSaveTask: Failed saving file: " + getPatcherFile().getFileName() + " with exception: " + exp.toString());
                    getDelegate().onFileFailed(getPatcherFile());
                }
            }
        }
    }
}
