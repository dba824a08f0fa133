package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Base for patcher work items run on a worker thread; each task holds either a byte array or a
 * stream of entity data, never both, and reports results only through the delegate.
 */
public abstract class BaseTask implements Runnable {
    private static final String LOG_TAG = "BaseTask";

    /**
     * Buffer size in bytes for subclasses that copy patch data in chunks.
     */
    protected static final int PATCH_BUFFER_SIZE = 1024; // default 1k

    private final FileAccess mFileAccessManager;
    private final byte[] mEntityData;
    private final InputStream mEntityStream;
    private final PatcherFile mPatcherFile;
    private final PatcherDelegate mDelegate;

    /**
     * Set from another thread by cancel(); subclasses poll it between steps, so cancellation takes
     * effect only at the next check and never interrupts a call in progress.
     */
    private boolean mIsCancelled = false;

    /**
     * Byte-array form: getEntityStream() returns null for tasks built this way.
     */
    public BaseTask(byte[] data, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate) {
        mEntityData = data;
        mEntityStream = null;
        mPatcherFile = patcherFile;
        mFileAccessManager = fileAccessManager;
        mDelegate = delegate;
    }

    /**
     * Stream form: getEntityData() returns null for tasks built this way.
     */
    public BaseTask(InputStream dataStream, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate) {
        mEntityData = null;
        mEntityStream = dataStream;
        mPatcherFile = patcherFile;
        mFileAccessManager = fileAccessManager;
        mDelegate = delegate;
    }

    /**
     * Subclasses should use this method to get the FileAccess
     * @return FileAccess the object used to access the file system
     */
    protected FileAccess getFileAccessManager() {
        return mFileAccessManager;
    }
    /**
     * Subclasses should use this method to deal with the entity data they are processing
     * @return byte[] the entity data
     */
    protected byte[] getEntityData() {
        return mEntityData;
    }
    /**
     * Subclasses should use this method to deal with the entity data they are processing
     * @return InputStream the entity data as a stream
     */
    protected InputStream getEntityStream() {
        return mEntityStream;
    }
    /**
     * Subclasses should use this method to deal with the file being processed
     * @return PatcherFile the object used to manage all state for the file being processed
     */
    protected PatcherFile getPatcherFile() {
        return mPatcherFile;
    }
    /**
     * Subclasses should use this method to notify the delegate of events
     * @return PatcherDelegate the delegate used to implement callbacks
     */
    protected PatcherDelegate getDelegate() {
        // Only logs; callers still get null back and must check it themselves, as run() in the
        // subclasses does.
        if (mDelegate == null) {
            Log.e(LOG_TAG, "Patcher base task delegate is null");
        }
        return mDelegate;
    }
    /**
     * Subclasses should use this method to identify when they have been cancelled
     * @return boolean true when the task has been cancelled
     */
    protected boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Cancels the Task
     */
    public void cancel() {
        mIsCancelled = true;
    }

    /**
     * Callbacks the tasks use to request downloads and report per-file results; fetchRange
     * receives the open scratch file so the missing ranges can be written into it.
     */
    public interface PatcherDelegate {
        public void fetch(PatcherFile patcherFile);
        public void fetchRange(PatcherFile patcherFile, List<PatcherRange> ranges, RandomAccessFile scratchHandle);
        public void processFingerprint(PatcherFile patcherFile);
        public void patchToc(PatcherFile patcherFile);

        public void onEntriesFound(int count);
        public void onFileValidated(PatcherFile patcherFile);
        public void onFileUpdated(PatcherFile patcherFile);
        public void onFileFailed(PatcherFile patcherFile);
        public void onTocComplete();
        public void saveNestedToc(PatcherFile patcherFile, String content);
    }
}
