package com.meldelix.sdk.patch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.util.PatcherUtil;
import com.meldelix.wonka.Wonka;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test side of the patcher: the listener its caller hands in (one for the whole run, since the
 * patcher keeps the first), recording every call as text, and helpers to write a served patch.
 */
public final class PatchRecorder implements PatcherListener {
  /**
   * One listener for the whole run. Tests clear it instead of making a new one, because the
   * patcher keeps the first listener it is given.
   */
  public static final PatchRecorder LISTENER = new PatchRecorder();

  private final List<String> events = new ArrayList<>();

  /**
   * Synchronized because patcher callbacks and the test's polling may run on different threads.
   */
  private synchronized void add(String event) {
    events.add(event);
  }

  public synchronized void clear() {
    events.clear();
  }

  /**
   * Returns a copy, so callers can iterate it without holding the lock.
   */
  public synchronized List<String> events() {
    return new ArrayList<>(events);
  }

  /** The recorded events starting with prefix. */
  public List<String> events(String prefix) {
    List<String> out = new ArrayList<>();
    for (String e : events()) {
      if (e.startsWith(prefix)) out.add(e);
    }
    return out;
  }

  /**
   * Launches Wonka and starts the patcher as its caller does, with this listener: resumed, all or
   * nothing, clean-up not deferred, nothing recorded yet.
   */
  public static void launch() {
    Patcher patcher = Patcher.INSTANCE;
    // Recording is cleared after set-up, so events raised during launch do not count.
    patcher.init(Robolectric.buildActivity(Wonka.class).setup().get(), LISTENER);
    patcher.resume();
    patcher.setAllOrNothing(true);
    patcher.setDeferredCleanUp(false);
    LISTENER.clear();
  }

  /** Waits (idling the main looper) until an event starting with prefix is recorded. */
  public void await(String prefix) {
    waitFor(() -> !events(prefix).isEmpty(), prefix + " in " + events());
  }

  public static void waitFor(BooleanSupplier condition, String what) {
    // Fails after 30 s with the awaited condition named in the message.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      idle(20);
    }
  }

  /** Idles the main looper for about ms milliseconds. */
  public static void idle(long ms) {
    long end = System.currentTimeMillis() + ms;
    // A do-while, so the looper is idled at least once even when ms is 0.
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt becomes a test failure.
        throw new AssertionError(e);
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Writes a file into a served folder and returns its TOC line: md5, path, size. */
  public static String put(File dir, String path, String content) throws IOException {
    File f = new File(dir, path);
    // Nested paths such as img/b.png need their parent folders created.
    f.getParentFile().mkdirs();
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    Files.write(f.toPath(), bytes);
    return line(path, content);
  }

  /** The TOC line for a file with the given content. */
  public static String line(String path, String content) {
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    // The size is the UTF-8 byte length. For example, "alpha" gives its md5, then "a.txt", then 5.
    return PatcherUtil.md5hash(bytes) + "\t" + path + "\t" + bytes.length;
  }

  /** A patched file as the patcher sees it (internal storage). */
  public static File local(String path) {
    return LocalStorage.INSTANCE.getFileAccessManager().getFileObject(path, FileAccess.FileType.INTERNAL);
  }

  /** The local file's text, or null when it is missing. */
  public static String text(String path) throws IOException {
    File f = local(path);
    // Null both for a missing path and for a directory.
    return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
  }

  @Override
  public void onPatchingError(PatcherError error) {
    add("error:" + error.getErrorCode() + ":" + error.getMessage());
  }

  @Override
  public void onPatcherCancelled() {
    add("cancelled");
  }

  @Override
  public void onPatchingComplete() {
    add("complete");
  }

  @Override
  public void onPatchingProgressUpdate(String path, int processed, int total) {
    add("progress:" + path + ":" + processed + "/" + total);
  }

  @Override
  public void onPatcherFileReady(String path) {
    add("ready:" + path);
  }

  @Override
  public void onPatchingCopyFailed(String path) {
    add("copyFailed:" + path);
  }

  @Override
  public void onPurgeFailed(String path) {
    add("purgeFailed:" + path);
  }

  @Override
  public void onDeferredPatchApplied() {
    add("applied");
  }
}
