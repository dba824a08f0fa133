package com.meldelix.sdk.patch;

import android.content.Context;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.DeferredParams;
import com.meldelix.sdk.patch.model.PatcherConfiguration;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.task.BaseTask;
import com.meldelix.sdk.patch.task.FileSaveTask;
import com.meldelix.sdk.patch.task.FpTask;
import com.meldelix.sdk.patch.task.TocTask;
import com.meldelix.sdk.patch.util.PatcherUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Downloads resources from a remote location described by a table of contents (TOC) file.
 *
 * Nested TOC files are downloaded and expanded recursively until only file entries remain. The
 * downloaded files are stored in a scratch location and moved into their final destination once
 * the whole TOC has been processed, after which unreferenced files are cleaned up.
 */
public enum Patcher implements BaseTask.PatcherDelegate {
  INSTANCE;

  private static final int PATCH_BUFFER_SIZE = 1024;

  private static final String LOG_TAG = "Patcher";

  private static final String PAUSED_TOC_LOCATION = "/patch/paused-toc";
  private static final String DEFERRED_PARAM_LOCATION = "/patch/deferred-items";

  private static final int MAX_FILE_DOWNLOAD_RETRY_COUNT = 10;

  private static final int POOL_SIZE = 5;

  private int mTotalEntries = 0;
  private int mProcessedEntries = 0;

  private int mFailedFileCount = 0;

  private int mConcurrentThreads = POOL_SIZE;

  // Pool which manages a collection of threads performing the patcher tasks
  private Executor mThreadPool;

  // Local storage access helpers
  private FileAccess mFileAccess;

  // The Table of Contents being processed
  private PatcherFile mRootToc;

  // A map of processed absolute file path keys to PatcherFile values
  private final HashMap<String, PatcherFile> mCompleteFileList = new HashMap<String, PatcherFile>();

  // A list of PatcherFiles which have been completely processed and extracted (but have not yet
  // been relocated to the final destination)
  private final List<PatcherFile> mReadyFiles = new ArrayList<PatcherFile>();

  // A queue of currently active or pending PatcherTasks
  private final ConcurrentLinkedQueue<PatcherTask> mQueue = new ConcurrentLinkedQueue<PatcherTask>();

  // A queue of currently active or pending file download requests
  private final ConcurrentLinkedQueue<PatcherFile> mDownloadQueue = new ConcurrentLinkedQueue<PatcherFile>();
  private int mFileDownloadRetryCount = 0;
  private boolean mFileDownloadInProgress = false;

  // A listener that is notified of events in the primary data listener
  private PatcherListener mListener;

  // A holder for the base configuration values for this patch session
  private PatcherConfiguration mPatcherConfiguration = new PatcherConfiguration();

  // Tasks held back while patching is paused
  private final List<PatcherTask> mDeferredTaskQueue = new ArrayList<PatcherTask>();

  // True if this patching session is paused, false otherwise
  private boolean mIsPaused = false;

  // True if this patching session is currently in process, false otherwise
  private boolean mInProgress = false;

  // A counter for the current number of child TOC processors which remain unfinished (ie. there
  // exists no patch instruction or a patched file for them
  private int mNestedTocCount = 0;

  // True if this patching session has been cancelled, false otherwise
  private boolean mIsCancelled = false;

  // A convenience caching container for the absolute root of the base file system.
  private String mAbsoluteRoot;

  // A convenience field with the context this Patcher was set up on
  private Context mContext;

  // An http client for patcher specific http interactions
  private PatcherHttpClient mClient;

  // Whether to perform model updates on all parts of the patch sequence or to defer them until the
  // entire patch has completed
  private boolean mAllOrNothing = true;

  // Whether this patcher should download fingerprint files and determine what file updates are
  // needed for the pack's already downloaded contents.
  private boolean mIsFetchingHashedFiles = false;
  private boolean mEnableFingerprinting = false;

  // Whether to defer cleaning up until the successful completion of a patch
  private boolean mShouldDeferCleanUp = false;

  // Whether the active patch can be deferred or not.  This is dependent upon whether the
  // patch actually has files that should be updated when the deferred changes are applied.
  private boolean mCanDeferPatch = true;

  // Whether a patch is currently being applied.  This can be either potentially asynchronous
  // or synchronous depending upon current implementation.
  private boolean mIsPatchApplying = false;

  // Whether or not to use external storage for downloaded files
  private boolean mUseExternalStore = false;

  // Flag to determine if queued HTTP requests or the patcher can be executed immediately
  private boolean mQueuesRequests = false;

  /**
   * Set up the patcher in preparation for patching
   * @param aContext Context to set up on
   */
  synchronized public void init(final Context aContext,
                                final PatcherListener aListener) {
    // Avoid multiple set ups
    if (mContext == null) {
      // The application context is kept instead of the caller's context, so a singleton does not
      // hold an Activity.
      if (aContext != null) {
        mContext = aContext.getApplicationContext();
        // The pool size is fixed here. Calling setConcurrentThreads after init() has no effect on
        // this pool.
        mThreadPool = Executors.newFixedThreadPool(mConcurrentThreads);
        mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
        mFileAccess.init(mContext);

        // Create a new HTTP client instance
        mClient = new PatcherHttpClient(mContext);

        mListener = aListener;

        Log.d(LOG_TAG, "Initilization successfull.");
      } else
        Log.e(LOG_TAG, "Valid context is necessary for patching");
    }
  }

  /**
   * Configure the Patcher for the next patching request
   * @param aTocURL URL to load the TOC
   * @param aLocalPath The local path which the patch has to be applied to
   */
  synchronized public void setup(final String aTocURL, final String aLocalPath) {
    // Create the root value. This will be used to get the assets for your project
    String myRootValue = PatcherUtil.getRoot(aTocURL);

    mPatcherConfiguration.setTOCURL(aTocURL);
    mPatcherConfiguration.setBaseClientFileSystemPath(aLocalPath);
    mPatcherConfiguration.setBaseServerAssetsURL(myRootValue);

    Log.d(LOG_TAG, "Setup with TOC URL: " + aTocURL + " and local path: " + aLocalPath);
  }

  /**
   * Configure the Patcher for the next patching request
   * @param aTocURL URL to load the TOC
   * @param aLocalPath The local path which the patch has to be applied to
   * @param aRootValue The base server url
   */
  synchronized public void setup(final String aTocURL,
                                 final String aLocalPath,
                                 final String aRootValue) {
    mPatcherConfiguration.setTOCURL(aTocURL);
    mPatcherConfiguration.setBaseClientFileSystemPath(aLocalPath);
    mPatcherConfiguration.setBaseServerAssetsURL(aRootValue);

    Log.d(LOG_TAG, "Setup with TOC URL: " + aTocURL + " and local path: " + aLocalPath + " and base server url: " + aRootValue);
  }

  /**
   * @param aValue boolean value which controls whether to defer clean up or not.  Defaults to false.
   */
  public void setDeferredCleanUp(boolean aValue) {
    mShouldDeferCleanUp = aValue;
  }

  /**
   * @param aValue boolean value to control whether hash files are fetched or not.  Defaults to false.
   */
  public void setFetchHashedFiles(boolean aValue) {
    mIsFetchingHashedFiles = aValue;
  }

  /**
   * @param aValue boolean indcating if entire patch operation is done in one shot or progressively
   */
  synchronized public void setAllOrNothing(boolean aValue) {
    mAllOrNothing = aValue;
  }

  public boolean isEnableFingerprinting() {
    return mEnableFingerprinting;
  }

  public void setEnableFingerprinting(boolean aEnableFingerprinting) {
    this.mEnableFingerprinting = aEnableFingerprinting;
  }

  public boolean isUseExternalStore() {
    return mUseExternalStore;
  }

  public void setUseExternalStore(boolean useExternalStore) {
    this.mUseExternalStore = useExternalStore;
  }

  public boolean isQueuesRequests() {
    return mQueuesRequests;
  }

  public void setQueuesRequests(boolean aQueuesRequests) {
    this.mQueuesRequests = aQueuesRequests;
  }

  public int getConcurrentThreads() {
    return mConcurrentThreads;
  }

  public void setConcurrentThreads(int aConcurrentThreads) {
    this.mConcurrentThreads = aConcurrentThreads;
  }

  /**
   * Instructs the patcher to resume any patching activities, approximately reversing a call to
   * pause()
   *
   * @see #pause
   */
  synchronized public void resume() {
    mIsPaused = false;
    for (PatcherTask aTask : mDeferredTaskQueue) {
      execute(aTask);
    }
    mDeferredTaskQueue.clear();

    Log.d(LOG_TAG, "Patching resumed.");
  }

  /**
   * Instructs the patcher to stop any new patching activities from occurring.  This can be used to
   * prioritize bandwidth on a poor bandwidth connection.
   *
   * @see #resume
   */
  synchronized public void pause() {
    mIsPaused = true;
  }

  /**
   * Cancels any active patching activities
   */
  synchronized private void cancel(final boolean aNotifyListener) {
    Log.d(LOG_TAG, "Cancelling with notify listener: " + aNotifyListener);

    // Reading from the queue instead of the deferred queue since there may be differences and we
    // want to cancel any partial work performed
    for (PatcherTask aTask : mQueue) {
      aTask.cancel();
    }
    // Tasks held back by a pause never reach mQueue; they are dropped so resume() does not run them.
    for (PatcherTask aTask : mDeferredTaskQueue) {
      aTask.cancel();
    }
    mDeferredTaskQueue.clear();

    mIsCancelled = true;
    // reset() sets mIsCancelled back to false, so the cancelled flag set just above does not
    // outlast this call.
    reset();

    Log.d(LOG_TAG, "Patch has been cancelled.");

    if (mListener != null && aNotifyListener) {
      mListener.onPatcherCancelled();
    }
  }

  /**
   * Cancels any active patching activities
   */
  synchronized public void cancel() {
    cancel(true);
  }

  synchronized private void incrementNestedTocCount() {
    mNestedTocCount++;
    Log.d(LOG_TAG, "Incremented nested toc count to: " + mNestedTocCount);
  }

  synchronized private void decrementNestedTocCount() {
    mNestedTocCount--;
    Log.d(LOG_TAG, "Decremented nested toc count to: " + mNestedTocCount);
  }

  synchronized private void addToTaskQueue(PatcherTask aTask) {
    mQueue.add(aTask);
    Log.d(LOG_TAG, "Added task to queue. (queue size: " + mQueue.size() + ")");
  }

  synchronized private void removeFromTaskQueue(PatcherTask aTask) {
    mQueue.remove(aTask);
    Log.d(LOG_TAG, "Removed task from queue. (queue size: " + mQueue.size() + ")");
  }

  synchronized private void addToDeferredTaskQueue(PatcherTask aTask) {
    mDeferredTaskQueue.add(aTask);
    Log.d(LOG_TAG, "Added deferred task to queue. (queue size: " + mDeferredTaskQueue.size() + ")");
  }

  synchronized private int getTotalEntries() {
    return mTotalEntries;
  }

  synchronized private void addTotalEntries(final int aNewEntries) {
    mTotalEntries += aNewEntries;
    Log.d(LOG_TAG, "Added " + aNewEntries + " new entries. (total entry count: " + mTotalEntries + ")");
  }

  synchronized private int getProcessedEntries() {
    return mProcessedEntries;
  }

  synchronized private void incrementProcessedEntries() {
    mProcessedEntries++;
    Log.d(LOG_TAG, "Incremented processed entries to: " + mProcessedEntries);
  }

  private boolean isInitialized() {
    boolean answer = true;

    if (mContext == null) {
      Log.e(LOG_TAG, "Valid context is required for patching");
      answer = false;
    }

    return answer;
  }

  /**
   * A callback to the Patcher notifying that a nested TOC has been handled by a delegated call from
   * the Patcher with the Patcher's FileAccess
   *
   * @param aNestedToc The nested PatcherFile being handled
   */
  @Override
  public synchronized void saveNestedToc(final PatcherFile aNestedToc, final String aContents) {
    if (!isInitialized())
      return;

    if (aNestedToc != null && aContents != null) {
      // Save the file to local storage
      if (!mFileAccess.saveToFile(aNestedToc.getLocalScratchPath(), aContents, PatcherUtil.getFileType())) {
        Log.e(LOG_TAG, "Error saving file via delegate");
      }

      // Decremented counter for processing TOCs
      decrementNestedTocCount();

      // Check for completion
      checkComplete();
    }
  }

  /**
   * Downloads a TOC file and hands it to a {@link TocTask} for processing. The first TOC of a
   * patch session becomes the root TOC and resets the session state.
   *
   * @param aTocFile The TocFile to patch
   */
  @Override
  public synchronized void patchToc(final PatcherFile aTocFile) {
    Log.d(LOG_TAG, "Patch TOC at: " + aTocFile.getServerPath());

    if (!isInitialized()) {
      return;
    }

    // A TOC arriving after a cancel or reset is dropped, so late nested TOC callbacks cannot
    // restart a finished session.
    if (!mInProgress) {
      return;
    }

    // Ensure the provided file is a table of contents
    if (!aTocFile.isToc()) {
      Log.e(LOG_TAG, "File is not a TOC!");
      notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_NOT_A_TOC_FILE, "Not a TOC file"));
      reset();
    } else {
      // The first TOC of a session becomes the root; any TOC that arrives while a root is set is
      // treated as nested. reset() clears the root, so the next patch() starts a fresh session.
      if (mRootToc == null) {
        // Save this first TOC file, designating it as the root.
        Log.d(LOG_TAG, "Root TOC detected.");
        mRootToc = aTocFile;

        // Reset internal state
        mCompleteFileList.clear();
        mReadyFiles.clear();
        // The root TOC counts as one entry and one pending nested TOC until it has been processed.
        // This keeps checkComplete from firing before any entries have been discovered.
        mTotalEntries = 1;
        mProcessedEntries = 0;
        // Matched by the decrement in saveNestedToc once the root TOC contents are saved. Later
        // TOCs increment this counter instead of setting it.
        mNestedTocCount = 1;
        mFailedFileCount = 0;
      } else {
        incrementNestedTocCount();
      }

      Log.d(LOG_TAG, "Downloading TOC at: " + aTocFile.getServerPath());

      this.mClient.get(aTocFile.getServerPath(), new ResponseListener<HttpEntity>() {
        @Override
        public void onSuccess(final int responseCode,
                              final Header[] headers,
                              final HttpEntity response) {
          if (responseCode != 200) {
            Log.e(LOG_TAG, "TOC download failed!");
            notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED,
                    "TOC response code of " + responseCode));
            reset();
          } else {
            if (response == null) {
              Log.e(LOG_TAG, "TOC download failed with no content!");
              notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED,
                      "TOC content is null"));
              reset();
            } else {
              try {
                Log.d(LOG_TAG, "Successfully downloaded TOC. Processing...");

                TocTask tocTask = new TocTask(EntityUtils.toByteArray(response),
                                              aTocFile,
                                              mFileAccess,
                                              Patcher.this,
                                              mIsFetchingHashedFiles,
                                              mEnableFingerprinting);
                PatcherTask patcherTask = new PatcherTask(tocTask);
                execute(patcherTask);
              } catch (IllegalStateException illegalStateException) {
                Log.e(LOG_TAG, "Illegal state on response stream: " + illegalStateException.getMessage());
                notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED,
                        "TOC content is null"));
                reset();
              } catch (IOException ioException) {
                Log.e(LOG_TAG, "IOException on response stream: " + ioException.getMessage());
                notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED,
                        "TOC content is null"));
                reset();
              }
            }
          }
        }

        @Override
        public void onError(final int responseCode,
                            final String aMessage,
                            final HttpEntity response) {
          Log.e(LOG_TAG, "Failed to download TOC file!");
          notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED,
                  "HTTP error " + responseCode));
          reset();
        }
      });
    }
  }

  /**
   * Patches from a provided TOC file url. This method uses the no-argument patch method while also
   * modifying the TOC url for the current configuration.
   *
   * @param aTocUrl The toc URL to begin pulling files from
   * @return True if patch operation began, false otherwise
   */
  synchronized public boolean patch(final String aTocUrl) {
    Log.d(LOG_TAG, "Attempting to patch TOC at: " + aTocUrl);

    mPatcherConfiguration.setTOCURL(aTocUrl);
    return patch();
  }

  /**
   * Patches from a provided TOC file url to a local path. This method overrides the configuration
   * without having to use a patcher configuration object.
   *
   * @param aTocUrl The toc URL to begin pulling files from
   * @param aLocalPath The absolute local folder path to write files to
   * @return True if patch operation began, false otherwise
   */
  synchronized public boolean patch(final String aTocUrl, final String aLocalPath) {
    Log.d(LOG_TAG, "Attempting to patch TOC at: " + aTocUrl + " to local path: " + aLocalPath);

    // Create the root value. This will be used to get the assets for your project
    String myRootValue = PatcherUtil.getRoot(aTocUrl);

    mPatcherConfiguration.setTOCURL(aTocUrl);
    mPatcherConfiguration.setBaseClientFileSystemPath(aLocalPath);
    mPatcherConfiguration.setBaseServerAssetsURL(myRootValue);

    return patch();
  }

  /**
   * Actually begins the patch after being "setup" on init.
   *
   * @return True if patch operation began, false otherwise
   */
  synchronized public boolean patch() {
    // mInProgress is cleared only by reset(), so a patch that neither completes nor fails blocks
    // further patch() calls.
    if (!isInitialized() || mInProgress) {
      Log.e(LOG_TAG, "Patcher uninitialized or patch in-progress or patch is paused");
      return false;
    }

    // All three values are required. The one-argument patch() replaces only the TOC URL and reuses
    // the path and base URL from the earlier setup.
    if ((mPatcherConfiguration.getTOCURL() == null) || (mPatcherConfiguration.getBaseClientFileSystemPath() == null) || (mPatcherConfiguration.getBaseServerAssetsURL() == null)) {
      Log.e(LOG_TAG, "Could not begin patching, url and/or destination folder is null");
      return false;
    }

    mInProgress = true;

    // Begin patching!
    new Thread(new Runnable() {
      @Override
      public void run() {
        Log.d(LOG_TAG, "Started patching thread.");
        // The root TOC is requested on a new thread so that patch() can return immediately to its
        // caller.
        String relativePath = PatcherUtil.getFile(mPatcherConfiguration.getTOCURL());
        PatcherFile file = new PatcherFile(mPatcherConfiguration, relativePath, false);
        patchToc(file);
      }
    }).start();

    return true;
  }

  /**
   * Call to inspect whether it makes sense to retry a patch of the last TOC
   *
   * @return <code>true</code> if retry would be worthwhile else <code>false</code>
   */
  synchronized public boolean shouldRetryPatching() {
    return !mInProgress && mFailedFileCount != 0;
  }

  synchronized public boolean retryPatching() {
    // A retry runs only after a session that ended with failed files; the next session's root TOC
    // clears that count.
    return !shouldRetryPatching() ? false : patch();
  }

  /**
   * @return <code>true</code> if the patch operation is in a paused state else <code>false</code>
   */
  synchronized public boolean isPaused() {
    return mIsPaused;
  }

  synchronized public void purgeUnreferencedPatcherFiles() {
    // Only runs between sessions. The completed list holds the files the last session's TOCs named;
    // it is cleared when the next session's root TOC arrives.
    if (!mInProgress && mCompleteFileList != null && mFileAccess != null) {
      Set<String> completedPatcherFiles = mCompleteFileList.keySet();
      final String baseClientFileSystemPath = mPatcherConfiguration.getBaseClientFileSystemPath();

      if (baseClientFileSystemPath != null) {
        File baseFileSystemRoot = mFileAccess.getFileObject(baseClientFileSystemPath, PatcherUtil.getFileType());

        if (baseFileSystemRoot.exists() && baseFileSystemRoot.isDirectory()) {
          List<String> enumeratedDirectoryPaths = new ArrayList<String>();
          enumeratedDirectoryPaths.add(baseFileSystemRoot.getAbsolutePath());
          enumeratedDirectoryPaths.addAll(PatcherUtil.enumerateDirectories(baseFileSystemRoot.getAbsolutePath()));

          for (String enumeratedDirectoryPath : enumeratedDirectoryPaths) {
            List<String> enumeratedFiles = PatcherUtil.enumerateFiles(enumeratedDirectoryPath);

            for (String enumeratedFile : enumeratedFiles) {
              // The kept set holds absolute paths from addToCompleteList, and the deletion path is
              // rebuilt relative to the configured base path.
              if (!completedPatcherFiles.contains(enumeratedFile)) {
                final String path = baseClientFileSystemPath + PatcherUtil.getPathRelativeTo(enumeratedFile, baseFileSystemRoot.getAbsolutePath());

                if (!mFileAccess.delete(path, PatcherUtil.getFileType(), true) && mListener != null) {
                  mListener.onPurgeFailed(path);
                }
              }
            }
          }
        }
      }
    }
  }

  /*
   * A method which downloads a file into a local location, as specified by the patcher file. This method will
   * write appropriately to local storage without the need for any further action in the Patcher.
   *
   * @param aPatchFile The PatcherFile which contains both the local and server location values for the download operation
   */
  @Override
  public synchronized void fetch(final PatcherFile aPatchFile) {
    if (!isInitialized()) {
      return;
    }

    // An empty queue means no download loop is running, so this call starts one. Otherwise the
    // running loop picks up this file after the files ahead of it.
    if (mDownloadQueue.isEmpty()) {
      mDownloadQueue.add(aPatchFile);
      downloadNextFile();
    } else {
      mDownloadQueue.add(aPatchFile);
      Log.d(LOG_TAG, "Queued file download for: " + aPatchFile.getServerPath() + " (" + mDownloadQueue.size() + " files in queue)");
    }
  }

  /**
   * Processes the file download queue.  A file shall be prioritized in the download queue
   * per when it is added to the queue.  As entities are downloaded they are handed to a
   * {@link FileSaveTask} which runs on the thread pool.
   */
  synchronized private void downloadNextFile() {
    // Only one file downloads at a time. The in-progress flag keeps a nested call from starting a
    // second request while one is outstanding.
    if (!mDownloadQueue.isEmpty() && !mFileDownloadInProgress) {
      mFileDownloadInProgress = true;
      // peek rather than poll: the file stays queued until its callback removes it, so fetch()
      // still sees a non-empty queue and does not start a parallel loop.
      final PatcherFile patchFile = mDownloadQueue.peek();
      final String filePath;
      final PatcherFile fileToSave;

      // For a fingerprint entry, the download comes from the server path of the associated file,
      // not from the fingerprint itself, and is saved as that file.
      if (patchFile.isFingerprint()) {
        fileToSave = patchFile.getAssociatedPatcherFile();
      } else {
        fileToSave = patchFile;
      }
      filePath = fileToSave.getServerPath();

      Log.d(LOG_TAG, "Downloading file from: " + filePath);

      mClient.get(filePath, new ResponseListener<HttpEntity>() {
        @Override
        public void onSuccess(int aResponseCode, Header[] aHeaders, HttpEntity aResponse) {
          mFileDownloadInProgress = false;

          // A callback for a file no longer in the queue, for example after reset() cleared it, is
          // ignored so the file is not saved or counted twice.
          if (mDownloadQueue.contains(patchFile)) {
            mDownloadQueue.remove(patchFile);
          } else {
            // This file has already been handled; ignore the duplicate callback
            return;
          }

          if (aResponseCode != 200 || aResponse == null) {
            Log.e(LOG_TAG, "Failed downloading file: " + patchFile.getFileName());
            onFileFailed(patchFile);
          } else {
            Log.d(LOG_TAG, "Success downloading file: " + patchFile.getFileName() + " (" + mDownloadQueue.size() + " files in queue)");
            try {
              Log.d(LOG_TAG, "Saving file: " + patchFile.getFileName());
              FileSaveTask fcTask = new FileSaveTask(aResponse.getContent(), fileToSave, mFileAccess, Patcher.this);
              PatcherTask patcherTask = new PatcherTask(fcTask);
              execute(patcherTask);

              // Saving runs on the thread pool, so the next download starts immediately instead of
              // waiting for the save to finish.
              downloadNextFile();
            } catch (Exception aException) {
              Log.e(LOG_TAG, "Failed saving file: " + patchFile.getFileName() + " with exception: " + aException.toString());
              onFileFailed(patchFile);
            }
          }
        }

        @Override
        public void onError(int aResponseCode, String aMesssage, HttpEntity aErrorResponse) {
          mFileDownloadInProgress = false;

          if (mDownloadQueue.contains(patchFile)) {
            mDownloadQueue.remove(patchFile);
          } else {
            // This file has already been handled; ignore the duplicate callback
            return;
          }

          Log.e(LOG_TAG, "Failed downloading file: " + patchFile.getFileName() + " with error: " + aMesssage + "(" + aResponseCode + ")");
          onFileFailed(patchFile);
        }
      });
    }
  }

  private class Counter {

    private int _i;

    public Counter(int i) {
      _i = i;
    }

    public void decrement() {
      _i--;
    }

    public int intValue() {
      return _i;
    }
  }

  @Override
  public void fetchRange(final PatcherFile patchFile, final List<PatcherRange> ranges, final RandomAccessFile scratchFile) {
    if (!isInitialized()) {
      return;
    }

    List<PatcherRange> fullRanges = mergeRanges(ranges);
    // patchFile is the fingerprinted file itself: the ranges come from its own server path.
    // One counter is shared by all range callbacks for this file. The scratch file is closed and
    // the file reported as updated only when it reaches zero.
    final Counter requestsRemaining = new Counter(fullRanges.size());

    // Every block was found locally, so the scratch file is already complete.
    if (fullRanges.isEmpty()) {
      try {
        scratchFile.close();
      } catch (IOException e) {
        Log.e(LOG_TAG, "IO Exception closing scratch file on fetch range: " + e.getMessage());
      }
      onFileUpdated(patchFile);
      return;
    }

    for (final PatcherRange range : fullRanges) {
      final long start = range.getFrom();
      Log.i(LOG_TAG, patchFile.getFileName() + ": " + range.getFrom() + " to " + range.getTo());

      mClient.getRange(patchFile.getServerPath(), range, new ResponseListener<HttpEntity>() {
        @Override
        public void onSuccess(int responseCode, Header[] headers, HttpEntity response) {
          byte[] buffer = new byte[PATCH_BUFFER_SIZE];
          long bytesRead = 0;
          InputStream inputStream = null;

          try {
            boolean isLastRange;
            // Each range writes at its own offset in the shared scratch file. Callbacks for the
            // same file can run at once on the request threads, so the seek, the writes after it
            // and the count are done under the scratch file's lock.
            synchronized (scratchFile) {
              scratchFile.seek(start);

              inputStream = response.getContent();
              while ((bytesRead = inputStream.read(buffer)) > 0) {
                scratchFile.write(buffer, 0, (int) bytesRead);
              }

              requestsRemaining.decrement();
              isLastRange = requestsRemaining.intValue() <= 0;
            }

            // The file is complete once every range has been written
            if (isLastRange) {
              onFileUpdated(patchFile);
            }
          } catch (Exception e) {
            onFileFailed(patchFile);
          } finally {
            if (inputStream != null) {
              try {
                inputStream.close();
              } catch (IOException e) {
                Log.e(LOG_TAG, "IO Exception closing inputstream on fetch range: " + e.getMessage());
              }
            }

            // The scratch file stays open until the last range has been written, because earlier
            // ranges share the same handle.
            if (requestsRemaining.intValue() <= 0) {
              try {
                scratchFile.close();
              } catch (IOException e) {
                Log.e(LOG_TAG, "IO Exception closing scratch file on fetch range: " + e.getMessage());
              }
            }
          }
        }

        @Override
        public void onError(int responseCode, String message, HttpEntity errorResponse) {
          onFileFailed(patchFile);
        }
      });
    }
  }

  @Override
  public void processFingerprint(final PatcherFile patchFile) {
    if (!isInitialized()) {
      return;
    }

    final PatcherFile fingerprintedPatchFile = patchFile.getAssociatedPatcherFile();

    mClient.get(patchFile.getServerPath(), new ResponseListener<HttpEntity>() {
      @Override
      public void onSuccess(int responseCode, Header[] headers, HttpEntity response) {
        if (responseCode != 200) {
          fetch(patchFile);
          return;
        }
        try {
          FpTask fpTask = new FpTask(EntityUtils.toByteArray(response), fingerprintedPatchFile, mFileAccess, Patcher.this);
          PatcherTask patcherTask = new PatcherTask(fpTask);
          execute(patcherTask);
        } catch (Exception aException) {
          // If the fingerprint cannot be read, the whole file is downloaded instead.
          fetch(patchFile);
        }
      }

      @Override
      public void onError(int responseCode, String message, HttpEntity errorResponse) {
        fetch(patchFile);
      }
    });
  }

  public List<PatcherRange> mergeRanges(List<PatcherRange> rawRanges) {
    List<PatcherRange> ranges = new ArrayList<PatcherRange>(rawRanges);
    Comparator<PatcherRange> comparator = new Comparator<PatcherRange>() {
      @Override
      public int compare(PatcherRange patcherRangeA, PatcherRange patcherRangeB) {
        int comparison = 0;

        long aStart = patcherRangeA.getFrom();
        long bStart = patcherRangeB.getFrom();

        if (aStart == bStart) {
          long aEnd = patcherRangeA.getTo();
          long bEnd = patcherRangeB.getTo();

          comparison = (aEnd == bEnd) ? 0 :
                  (aEnd < bEnd) ? -1 : 1;
        } else {
          comparison = (aStart < bStart) ? -1 : 1;
        }

        return comparison;
      }
    };

    List<PatcherRange> rangeQueue = new ArrayList<PatcherRange>();
    // Sorting by start and then by end lets one forward pass merge all ranges, since each range
    // can only overlap or touch the last merged range. An empty input gives an empty list.
    Collections.sort(ranges, comparator);

    PatcherRange currentRange = null;

    for (PatcherRange nextRange : ranges) {
      if (currentRange == null) {
        currentRange = new PatcherRange(nextRange.getFrom(), nextRange.getTo());
        rangeQueue.add(currentRange);

        continue;
      }

      if (currentRange.contains(nextRange.getFrom())) {
        if (!currentRange.contains(nextRange.getTo())) {
          // Overlapping range: extend only if the next range reaches further, so a range fully
          // inside the current one leaves it unchanged. For example, 0-99 followed by 50-79 stays
          // 0-99.
          currentRange.setTo(nextRange.getTo());
        }
      } else {
        // Ranges are inclusive, so adjacent ones join. For example, 0-99 and 100-149 become 0-149,
        // which saves one HTTP request.
        if ((currentRange.getTo() + 1) == nextRange.getFrom()) {
          currentRange.setTo(nextRange.getTo());
        } else {
          currentRange = new PatcherRange(nextRange.getFrom(), nextRange.getTo());
          rangeQueue.add(currentRange);
        }
      }
    }
    return rangeQueue;
  }

  /**
   * Performs the actual execution, queuing or caching of the
   * provided {@link com.meldelix.sdk.patch.task.BaseTask}
   *
   * @param aTask The task to execute
   */
  private void execute(PatcherTask aTask) {
    // While paused, tasks are held rather than dropped. resume() submits them in the order they
    // were deferred.
    if (mIsPaused) {
      addToDeferredTaskQueue(aTask);
      return;
    }
    addToTaskQueue(aTask);
    // Before init() there is no pool: the task is queued but never run, so done() never removes
    // it.
    if (mThreadPool != null) {
      mThreadPool.execute(aTask);
    }
  }

  /**
   * Helper method which notifies the interested listener of an error
   *
   * @param aError The error to report
   */
  private void notifyPatcherError(final PatcherError aError) {
    PatcherError mPatcherError = aError;
    Log.e(LOG_TAG, "Patcher error: " + mPatcherError.getMessage() + " (" + mPatcherError.getErrorCode() + ")");
    if (mListener != null) {
      mListener.onPatchingError(mPatcherError);
    }

    // In all-or-nothing mode any error cancels the whole session, and cancel() notifies the
    // listener a second time, through onPatcherCancelled.
    if (mAllOrNothing)
      cancel();
  }

  private void notifyCopyFailed(final PatcherFile aFile) {
    if (aFile != null) {
      PatcherFile pFile = aFile;
      if (pFile.isFingerprint()) {
        pFile = pFile.getAssociatedPatcherFile();
      }
      String localFilePath = pFile.getLocalPath();
      Log.e(LOG_TAG, "Local file copy failed for: " + localFilePath);

      if (mListener != null) {
        mListener.onPatchingCopyFailed(localFilePath);
      }
    }
  }

  /**
   * Copies all files from a temporary download folder to a final, permanent, destination annotated
   * with the applicable configuration setup.
   */
  private void copyFiles(final List<PatcherFile> aFiles) {
    if (aFiles != null && mFileAccess != null) {
      Log.d(LOG_TAG, "Copying downloaded files from scratch to final destination...");

      for (PatcherFile file : aFiles) {
        PatcherFile fileToMove = file;
        // Make sure fingerprints are mapped to their associated files
        if (file.isFingerprint()) {
          fileToMove = file.getAssociatedPatcherFile();
        }

        Log.d(LOG_TAG, "Copying: " + fileToMove.getLocalScratchPath() + " -> " + fileToMove.getLocalPath());
        mFileAccess.moveFile(fileToMove.getLocalScratchPath(), fileToMove.getLocalPath(), true, PatcherUtil.getFileType());

        // Check the file to make sure it was moved properly
        File movedFile = mFileAccess.getFileObject(fileToMove.getLocalPath(), PatcherUtil.getFileType());

        if (movedFile == null || !movedFile.exists()) {
          notifyCopyFailed(fileToMove);
        }
      }
    }
  }

  /**
   * Recursively checks a directory against a list of files to keep. All other files or empty
   * directories are removed
   *
   * @param aDirectory The directory to inspect
   * @param aKeepList The list of files referenced in the final config
   */
  private boolean cleanDirectory(final File aDirectory, final Map<String, PatcherFile> aKeepList) {
    boolean result = true;

    if (aDirectory != null && aKeepList != null) {
      File[] children = aDirectory.listFiles();

      if (children != null) {
        // deleteFolder starts false and is only ever set to false, so folders are never deleted
        // here and the method returns true only when a directory cannot be listed.
        boolean deleteFolder = false;

        for (File child : children) {
          if (child.isDirectory()) {
            if (cleanDirectory(child, aKeepList)) {
              deleteFolder = false;
            }
          } else {
            String childFileAbsPath = child.getPath();
            PatcherFile fileFromList = aKeepList.get(child.getPath());
            if (fileFromList == null) {
              child.delete();
            } else {
              aKeepList.remove(childFileAbsPath);
              deleteFolder = false;
            }
          }
        }

        if (deleteFolder) {
          aDirectory.delete();
        } else {
          result = false;
        }
      }
    }

    return result;
  }

  private void forceRemoveScratchFiles(final File aScratchDirectory) {
    try {
      if (aScratchDirectory != null && aScratchDirectory.isDirectory()) {
        File[] children = aScratchDirectory.listFiles();

        for (File child : children) {
          if (child.isFile()) {
            String fileName = child.getAbsolutePath().toLowerCase();
            // Only names containing "._zfp" are removed, on the assumption that these are the
            // scratch copies; every other file is left alone.
            if (fileName.contains("._zfp")) {
              child.delete();
            }
          } else {
            forceRemoveScratchFiles(child);
          }
        }
      }
    } catch (SecurityException aException) {
      Log.e(LOG_TAG, "Failed to recursively remove scratch files: " + aException.getMessage());
    }
  }

  /**
   * Cleans up the final local storage destination directory, removing any files that are not
   * directly referenced by the processed configuration.
   */
  private void cleanUp(final String aRootFolderToClean,
                       final Map<String, PatcherFile> aFilesToKeep) {
    Log.d(LOG_TAG, "Cleaning up " + aRootFolderToClean);

    if (aRootFolderToClean != null && mFileAccess != null) {
      File rootFile = mFileAccess.getFileObject(aRootFolderToClean, PatcherUtil.getFileType());

      if (rootFile != null && rootFile.exists() && rootFile.isDirectory()) {
        // Normal cleanup removes files that are not referenced. After a cancel, only scratch files
        // are removed and existing files stay in place.
        if (!mIsCancelled) {
          cleanDirectory(rootFile, aFilesToKeep);

          // Notify listeners that copying failed for those files
          for (PatcherFile file : aFilesToKeep.values()) {
            notifyCopyFailed(file);
          }
        } else
          forceRemoveScratchFiles(rootFile);

        // remove any deferred clean up objects
        mFileAccess.delete(DEFERRED_PARAM_LOCATION, PatcherUtil.getCacheType(), true);
      }
    }
  }

  /**
   * @return An absolute path to the local root of the portable filesystem represented by Patcher
   */
  synchronized private String getAbsoluteRoot() {
    if (mAbsoluteRoot == null) {
      File rootFile = mFileAccess.getFileObject("/", PatcherUtil.getFileType());
      mAbsoluteRoot = (rootFile != null) ? rootFile.getAbsolutePath() : null;
    }
    // If the root cannot be resolved, "/" is returned without being cached, so a later call tries
    // again.
    return (mAbsoluteRoot != null) ? mAbsoluteRoot : "/";
  }

  /**
   * Adds a {@link PatcherFile} to the list of currently downloading / processing files.
   *
   * @param aFile The file to add
   */
  synchronized private void addToCompleteList(final PatcherFile aFile) {
    PatcherFile fileToAdd = aFile;

    // Fingerprint entries are recorded under the associated file, because that is the file that
    // actually exists on disk.
    if (fileToAdd.isFingerprint()) {
      fileToAdd = fileToAdd.getAssociatedPatcherFile();
    }

    // Keys are absolute paths so they can be matched against File paths during cleanup and purge.
    // For example, root "/data/x" and local path "/a/b.png" give "/data/x/a/b.png".
    mCompleteFileList.put(getAbsoluteRoot() + fileToAdd.getLocalPath(), fileToAdd);
    Log.d(LOG_TAG, "Added file to complete list: " + fileToAdd.getLocalPath());
  }

  /**
   * Adds a {@link PatcherFile} to the list of available files for use. NOTE: In some workflows,
   * the ready state does not mean the file is in the final position. Rather, the file is in a place
   * such that it can be moved into its final destination.
   *
   * @see #getReadyFiles
   * @param aFile The file to add
   */
  synchronized private void addToReadyList(final PatcherFile aFile) {
    mReadyFiles.add(aFile);
    Log.d(LOG_TAG, "Added file to ready list: " + aFile.getLocalPath());
  }

  /**
   * Retrieves the list of files which are ready to be moved into their final, permanent,
   * destination directory.
   *
   * @see #addToReadyList
   * @return A list of ready files
   */
  synchronized public List<PatcherFile> getReadyFiles() {
    return mReadyFiles;
  }

  /**
   * Returns the current list of files which are processed or are being processed.
   *
   * @see #addToCompleteList
   * @return A map of complete files
   */
  synchronized private Map<String, PatcherFile> getCompleteFiles() {
    return mCompleteFileList;
  }

  /**
   * Should be called in the event that a file download or processing attempt fails for any reason.
   * It ensures that the entry has been accounted for if the patching is in the process of copying
   * files.
   *
   * @param aFile The file which failed
   */
  @Override
  public void onFileFailed(final PatcherFile aFile) {
    if (aFile != null) {
      PatcherFile file = aFile;

      // Fingerprint failures are never retried here; they count straight away as failures of the
      // associated file.
      if (file.isFingerprint()) {
        file = file.getAssociatedPatcherFile();
      } else if (!mDownloadQueue.contains(file) && (mFileDownloadRetryCount < MAX_FILE_DOWNLOAD_RETRY_COUNT)) {
        mFileDownloadRetryCount++;
        Log.d(LOG_TAG, "Re-adding file: " + aFile.getFileName() + " to download queue for a retry. (retry " + mFileDownloadRetryCount + "/" + MAX_FILE_DOWNLOAD_RETRY_COUNT + ")");
        mDownloadQueue.add(file);
        downloadNextFile();
        return;
      }

      // shouldRetryPatching() reads this count after the session ends.
      mFailedFileCount++;

      Log.e(LOG_TAG, "File failure detected" + ": " + ((file == null) ? "Unknown file" : file.getLocalPath()) + " (total failed files: " + mFailedFileCount + ")");

      notifyPatcherError(new PatcherError(PatcherError.CODE.PROCESSING_ERROR, (file == null) ? "Unknown file" : file.getLocalPath()));

      // In all-or-nothing mode notifyPatcherError has already cancelled the session, so the failed
      // entry is not counted. In progressive mode it counts as processed so completion can still
      // be reached.
      if (!mAllOrNothing) {
        addToCompleteList(file);
        incrementProcessedEntries();
        checkComplete();
        // The files queued behind the failed one still need downloading.
        downloadNextFile();
      }
    }
  }

  /**
   * Should be called when a file has been created and is likely either ready to be copied into its
   * final destination, or has already been copied into its final destination. Either way, the file
   * has been processed.
   *
   * @param aFile The file which was validated
   */
  @Override
  public void onFileValidated(final PatcherFile aFile) {
    if (aFile != null) {
      Log.d(LOG_TAG, "Validated file: " + aFile.getLocalPath());
      addToCompleteList(aFile);

      notifyFileUpdate(aFile, false);
    }
  }

  /**
   * Should be called when a file has been updated and fully processed.
   *
   * @param aFile The file which was validated
   */
  @Override
  public void onFileUpdated(final PatcherFile aFile) {
    if (aFile != null) {
      Log.d(LOG_TAG, "Updated file: " + aFile.getLocalPath());
      addToReadyList(aFile);
      addToCompleteList(aFile);

      notifyFileUpdate(aFile, true);
    }
  }

  @Override
  public void onEntriesFound(final int aNumberOfValidEntries) {
    addTotalEntries(aNumberOfValidEntries);
  }

  /**
   * Called once all entries of the root TOC have been processed. Moves the ready files into place
   * (or persists the parameters for a deferred patch), cleans up and resets the patcher.
   */
  @Override
  synchronized public void onTocComplete() {
    if ((mRootToc != null) && isInitialized()) {
      Log.d(LOG_TAG, "Completed processing TOC");

      // Copy the files from the temporary download location to their permanent location
      if (!mIsCancelled) {
        // With deferred cleanup, files stay in scratch and are moved later by applyPatch() from
        // the persisted parameters.
        if (!mShouldDeferCleanUp) {
          copyFiles(getReadyFiles());
        }
      } else {
        // A cancelled session copies nothing, so partially downloaded files never replace existing
        // ones.
        mReadyFiles.clear();
      }

      if (mShouldDeferCleanUp && mCanDeferPatch) {
        if (!mFileAccess.writeObject(DEFERRED_PARAM_LOCATION, new DeferredParams(mRootToc.getLocalFolder(), getCompleteFiles(), getReadyFiles()), PatcherUtil.getCacheType())) {
          Log.e(LOG_TAG, "Unable to persist clean up parameters for deferred patch operation");
        }
      } else {
        // Cleanup local storage file list
        // cleanUp takes found files out of the map it is given, so it gets a copy.
        cleanUp(mRootToc.getLocalFolder(), new HashMap<String, PatcherFile>(getCompleteFiles()));
      }

      // reset() runs before the listener is told, so the listener may start a new patch from its
      // callback.
      reset();
      mFileAccess.delete(PAUSED_TOC_LOCATION, PatcherUtil.getCacheType(), true);

      Log.d(LOG_TAG, "Patch has completed successfully.");

      if (mListener != null) {
        mListener.onPatchingComplete();
      }
    }
  }

  synchronized private void setPatchApplying(boolean aIsPatchApplying) {
    mIsPatchApplying = aIsPatchApplying;
  }

  public boolean isPatchApplying() {
    return mIsPatchApplying;
  }

  synchronized public void applyPatch() {
    if (isInitialized()) {
      Log.d(LOG_TAG, "Applying deferred patch");
      // Parameters written by onTocComplete when cleanup was deferred. If there are none, this
      // does nothing.
      DeferredParams lastPatch = (DeferredParams) mFileAccess.readObject(DEFERRED_PARAM_LOCATION, PatcherUtil.getCacheType());

      if (lastPatch != null) {
        setPatchApplying(true);
        copyFiles(lastPatch.getReadyFiles());
        cleanUp(lastPatch.getFolder(), lastPatch.getCompleteFiles());
        mListener.onDeferredPatchApplied();
        setPatchApplying(false);
      }
    }
  }

  private String globToRegex(String aGlob) {
    StringBuilder s = new StringBuilder();
    // Only '*', '?' and '.' are translated. Other regex metacharacters pass through unchanged, and
    // matches() needs the whole name to match.
    for (Character item : aGlob.toCharArray()) {
      switch (item) {
        case '*':
          s.append(".*");
          break;
        case '?':
          s.append(".");
          break;
        case '.':
          s.append("\\.");
          break;
        default:
          s.append(item);
          break;
      }
    }
    return s.toString();
  }

  public void purgePatchedFiles(final List<String> aGlobList) {
    // "." is resolved by FileAccess against the storage root for the file type.
    purgePatchedFiles(".", aGlobList);
  }

  public void purgePatchedFiles(final String aFolder,
                                final List<String> aGlobList) {
    if (isInitialized() && aFolder != null && aGlobList != null) {
      File targetFolder = mFileAccess.getFileObject(aFolder, PatcherUtil.getFileType());
      if (targetFolder != null && targetFolder.isDirectory()) {
        File[] result = targetFolder.listFiles();
        if (result != null) {
          for (File item : result) {
            if (item != null) {
              if (item.isDirectory()) {
                // Adds a separator only when one is missing, so "a" and "a/" both give "a/child".
                purgePatchedFiles(((aFolder.endsWith("/") ? aFolder : aFolder + "/") + item.getName()), aGlobList);
              } else {
                for (String glob : aGlobList) {
                  if (item.getName().matches(globToRegex(glob))) {
                    if (!item.delete()) {
                      Log.w(LOG_TAG, "Was unable to delete file on patcher purge request: " + item.getAbsolutePath());
                    }
                  }
                }
              }
            }
          }
        }
      } else {
        Log.e(LOG_TAG, "Target folder of purge is null or not a folder");
      }
    } else {
      Log.e(LOG_TAG, "Patcher uninitialized OR purge request is missing target folder/globs");
    }
  }

  /**
   * Resets the patch session state: counters, flags, the root TOC, the ready list and the queues.
   * The completed list and the failed count stay for purgeUnreferencedPatcherFiles() and
   * shouldRetryPatching(); the next session's root TOC clears them.
   */
  synchronized private void reset() {
    mInProgress = false;
    mRootToc = null;
    mIsCancelled = false;
    mCanDeferPatch = true;

    mTotalEntries = 0;
    mProcessedEntries = 0;
    mNestedTocCount = 0;

    mFileDownloadRetryCount = 0;
    mFileDownloadInProgress = false;

    mReadyFiles.clear();
    mDownloadQueue.clear();

    Log.d(LOG_TAG, "Reset patcher state.");
  }

  private void notifyFileUpdate(final PatcherFile aFile, final boolean aIsReadyToCopy) {
    if (aFile != null) {

      PatcherFile file = aFile;

      if (file.isFingerprint()) {
        file = file.getAssociatedPatcherFile();
      }

      incrementProcessedEntries();

      if (aIsReadyToCopy) {
        Log.d(LOG_TAG, "Notifying of progress: " + getProcessedEntries() + "/" + getTotalEntries());

        if (mListener != null) {
          mListener.onPatchingProgressUpdate(file.getLocalPath(), getProcessedEntries(), getTotalEntries());
        }
      } else {
        Log.d(LOG_TAG, "Notifying of file ready: " + file.getLocalPath());

        if (mListener != null) {
          mListener.onPatcherFileReady(file.getLocalPath());
        }
      }

      checkComplete();
    }
  }

  /**
   * Completes the patch once no nested TOC is pending and all entries have been processed.
   */
  private void checkComplete() {
    Log.d(LOG_TAG, "Checking for completion...");
    // Completion needs both conditions: nested TOC downloads still pending may add entries later,
    // so a processed count that momentarily equals the total is not enough on its own. The root
    // TOC starts both counters at one so the patch cannot complete before the root TOC itself has
    // been saved and its entries counted.
    if ((mNestedTocCount == 0) && (getProcessedEntries() >= getTotalEntries())) {
      onTocComplete();
    }
  }

  /**
   * A FutureTask designed to wrap any {@link com.meldelix.sdk.patch.task.BaseTask}s executed by the
   * Patcher.
   */
  public class PatcherTask extends FutureTask<Void> {

    private final BaseTask mTask;

    public PatcherTask(final BaseTask aTask) {
      super(aTask, null);
      mTask = aTask;

      Log.d(LOG_TAG, "Created task: " + mTask.getClass().getName());
    }

    /**
     * Interrupt is not requested. The wrapped task is told to stop through its own cancel(), and a
     * task that is already running finishes its current run.
     */
    public boolean cancel() {
      Log.d(LOG_TAG, "Cancelled task: " + mTask.getClass().getName());
      mTask.cancel();
      return super.cancel(false);
    }

    @Override
    protected void done() {
      Log.d(LOG_TAG, "Task: " + mTask.getClass().getName() + " is done. Removing from queue...");
      // Runs on completion, on an exception and on cancellation, so the task queue never keeps
      // finished tasks.
      removeFromTaskQueue(this);
    }

    public BaseTask getBaseTask() {
      return mTask;
    }
  }

  private class PatcherHttpClient extends BaseClient {

    public PatcherHttpClient(Context aContext) {
      super(aContext);
    }

    public void get(String aURL, ResponseListener<HttpEntity> aListener) {
      HttpGetRequest aRequest = new HttpGetRequest(aURL, aListener);
      // When requests are queued, they are not marked immediate and are sent by the client's
      // queue. Range requests never set this flag.
      aRequest.setIsImmediate(!mQueuesRequests);
      Log.w(LOG_TAG, "HTTP:Patcher.get:" + aURL);
      this.addRequestToQueue(aRequest);
    }

    public void getRange(String aURL, PatcherRange aRange, ResponseListener<HttpEntity> aListener) {
      Map<String, String> requestHeaders = new HashMap<String, String>();

      if (aRange != null) {
        requestHeaders.put("Range", constructRangeHeaderValue(aRange));
      }

      this.addRequestToQueue(new HttpGetRequest(aURL, requestHeaders, aListener));
      Log.w(LOG_TAG, "HTTP:Patcher.getRange:" + aURL);
    }

    private String constructRangeHeaderValue(PatcherRange aRange) {
      String headerValue = null;

      if (aRange != null) {
        Formatter formatter = new Formatter();
        long from = aRange.getFrom();
        long to = aRange.getTo();

        // HTTP byte ranges are inclusive. For example, from 0 to 1023 gives "bytes=0-1023", which
        // is 1024 bytes.
        headerValue = formatter.format("bytes=%d-%d", from, to).toString();
      }

      return headerValue;
    }

    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> aRequests) {
      return aRequests;
    }
  }
}
