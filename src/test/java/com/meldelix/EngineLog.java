package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads what the engine stand-in was told: the lines it appends to $WONKA_ENGINE_LOG. */
public final class EngineLog {
  /**
   * Byte offset into the log file; only what is appended after it is read.
   */
  private long start;

  /** Starts reading from the end of what is logged now. */
  public EngineLog() {
    // A log file that does not exist yet has length 0, so a reader made before the first line
    // still sees everything written later.
    start = size();
  }

  private static String path() {
    String path = System.getenv("WONKA_ENGINE_LOG");
    if (path == null) {
      throw new IllegalStateException("WONKA_ENGINE_LOG is not set");
    }
    return path;
  }

  private static long size() {
    return new java.io.File(path()).length();
  }

  /** The lines logged since this reader was made. */
  public List<String> lines() {
    List<String> lines = new ArrayList<>();
    try (RandomAccessFile f = new RandomAccessFile(path(), "r")) {
      if (f.length() <= start) {
        return lines;
      }
      // The cast to int needs the part logged since start to stay under 2 GB.
      byte[] bytes = new byte[(int) (f.length() - start)];
      f.seek(start);
      f.readFully(bytes);
      // Blank lines are dropped, so callers see only lines with text.
      for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
        if (!line.isEmpty()) {
          lines.add(line);
        }
      }
    } catch (IOException e) {
      // Nothing logged yet.
    }
    return lines;
  }

  /** The first line since this reader was made that contains the text, waiting up to timeoutMs. */
  public String await(String text, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    // Checks before it sleeps, so a timeout of 0 still looks once; has() relies on this.
    do {
      for (String line : lines()) {
        if (line.contains(text)) {
          return line;
        }
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // An interrupt ends the wait like a timeout, and the flag is set again for the caller.
        return null;
      }
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** Like await, idling the main looper meanwhile, for lines that posted work logs. */
  public String awaitIdling(String text, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    String line = null;
    while (line == null && System.currentTimeMillis() < end) {
      // Posted main-thread work runs only when the looper is idled, so lines it logs can appear
      // between checks of at most 50 ms each.
      shadowOf(Looper.getMainLooper()).idle();
      line = await(text, 50);
    }
    return line;
  }

  public boolean has(String text) {
    return await(text, 0) != null;
  }
}
