package com.meldelix.sdk.patch;

/**
 * Receives the events of a patch session. Handed in by the caller of
 * {@link Patcher#init(android.content.Context, PatcherListener)}; calls arrive on the patcher's
 * worker threads.
 */
public interface PatcherListener {
  void onPatchingError(PatcherError error);

  void onPatcherCancelled();

  void onPatchingComplete();

  /**
   * Like the other callbacks, this arrives on a worker thread, so UI work must be posted to the
   * main thread.
   */
  void onPatchingProgressUpdate(String path, int processed, int total);

  void onPatcherFileReady(String path);

  void onPatchingCopyFailed(String path);

  void onPurgeFailed(String path);

  void onDeferredPatchApplied();
}
