/*
 * Drives the shared Patcher singleton end to end against the stub server. Each test serves a fresh
 * temporary folder, writes a main.toc of md5, path and size lines into it and points the patcher
 * there. It then checks the local files, the paths the server was asked for and the events
 * PatchRecorder recorded. Because Patcher.INSTANCE and the recorder outlive each test, launch()
 * runs first to put back resumed, all-or-nothing and immediate clean-up. Before each patch,
 * patchAndWait clears both the events and the request log, so each assertion sees only that
 * session.
 */
package com.meldelix.sdk.patch;

import static com.meldelix.sdk.patch.PatchRecorder.LISTENER;
import static com.meldelix.sdk.patch.PatchRecorder.idle;
import static com.meldelix.sdk.patch.PatchRecorder.line;
import static com.meldelix.sdk.patch.PatchRecorder.local;
import static com.meldelix.sdk.patch.PatchRecorder.put;
import static com.meldelix.sdk.patch.PatchRecorder.text;
import static com.meldelix.sdk.patch.PatchRecorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The patcher's jobs, run as its caller would once Wonka has started. */
@RunWith(RobolectricTestRunner.class)
public class PatcherTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final StubServer server = StubServer.get();
  private final Patcher patcher = Patcher.INSTANCE;
  private File dir;

  @Before
  public void startAndInit() throws Exception {
    PatchRecorder.launch();
  }

  /** Serves a new folder at /patch-h/name/ and sets the patcher up for its main.toc into localPath. */
  private String serve(String name, String localPath) throws Exception {
    // A new folder and prefix per call, so paths requested for another test's folder do not show
    // up in fetched(prefix); dir is replaced, so later put and toc calls write into the newest
    // folder.
    dir = tmp.newFolder();
    String prefix = "/patch-h/" + name + "/";
    server.serveFolder(prefix, dir);
    patcher.setup(server.url() + prefix + "main.toc", localPath);
    return prefix;
  }

  private void toc(String name, String... lines) throws Exception {
    // Lines are joined by "\n" with no trailing newline; an empty string yields a blank line in
    // the TOC.
    Files.write(new File(dir, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
  }

  /** The paths below prefix the server was asked for since the last clearRequests(), sorted. */
  private List<String> fetched(String prefix) {
    List<String> out = new ArrayList<>();
    // The prefix is cut off so assertions name paths relative to the folder; a path requested
    // twice appears twice, and sorting makes the list independent of request order.
    for (StubServer.Request r : server.requests(prefix)) out.add(r.path.substring(prefix.length()));
    Collections.sort(out);
    return out;
  }

  /**
   * Clearing the events and the request log first means every later assertion covers only this
   * session; errors are not checked here, so each test checks them where it needs to.
   */
  private void patchAndWait() {
    LISTENER.clear();
    server.clearRequests();
    assertTrue(patcher.patch());
    // Blocks for up to 30 seconds, idling the main looper, until "complete" is recorded.
    LISTENER.await("complete");
  }

  @Test
  public void patchDownloadsNewAndChangedFilesAndLeavesTheRest() throws Exception {
    String prefix = serve("patch", "/h-patch/");
    String a = put(dir, "a.txt", "alpha");
    // The inner put returns c.txt's TOC line, which becomes the whole content of sub.toc; the
    // outer put returns sub.toc's own line for main.toc.
    String sub = put(dir, "sub.toc", put(dir, "c.txt", "gamma"));
    // A blank line is skipped; sub.toc is a nested TOC.
    toc("main.toc", a, "", put(dir, "img/b.png", "beta") + "\t1", sub);

    patchAndWait();
    assertEquals("alpha", text("/h-patch/a.txt"));
    assertEquals("beta", text("/h-patch/img/b.png"));
    assertEquals("gamma", text("/h-patch/c.txt"));
    assertTrue(local("/h-patch/main.toc").isFile());
    assertFalse(local("/h-patch/a.txt._zfp").exists());
    // Each path is requested exactly once: both TOCs plus the three files, with c.txt from the
    // nested TOC fetched below the same prefix.
    assertEquals(Arrays.asList("a.txt", "c.txt", "img/b.png", "main.toc", "sub.toc"), fetched(prefix));
    assertEquals(1, LISTENER.events("progress:/h-patch/a.txt:").size());
    assertEquals(1, LISTENER.events("progress:/h-patch/c.txt:").size());
    assertTrue(LISTENER.events().toString(), LISTENER.events("error").isEmpty());

    // Nothing changed: only the tables of contents are fetched, the files are reported ready.
    patchAndWait();
    assertEquals(Arrays.asList("main.toc", "sub.toc"), fetched(prefix));
    // Files that are already up to date get one ready event each instead of a download.
    assertEquals(1, LISTENER.events("ready:/h-patch/a.txt").size());
    assertEquals(1, LISTENER.events("ready:/h-patch/c.txt").size());

    // b changes and a leaves the TOC: only b is fetched, a is cleaned up, c stays.
    toc("main.toc", put(dir, "img/b.png", "beta 2"), sub);
    patchAndWait();
    assertEquals(Arrays.asList("img/b.png", "main.toc", "sub.toc"), fetched(prefix));
    assertEquals("beta 2", text("/h-patch/img/b.png"));
    // a.txt was dropped from main.toc, and launch() turned deferred clean-up off, so the file is
    // gone right after this patch.
    assertNull(text("/h-patch/a.txt"));
    assertEquals("gamma", text("/h-patch/c.txt"));
  }

  @Test
  public void failuresAreReportedAndRetryPatchingCompletes() throws Exception {
    // Progressive mode: missing files fail, the rest is patched, and the session still ends.
    patcher.setAllOrNothing(false);
    serve("errors", "/h-errors/");
    // line() builds a TOC entry without writing the file, so m1.txt and m2.txt are listed but not
    // served.
    toc("main.toc", line("m1.txt", "missing"), put(dir, "a.txt", "alpha"), line("m2.txt", "gone"));
    patchAndWait();
    // One PROCESSING_ERROR per missing file; the message shows all events if the count is off.
    assertEquals(LISTENER.events().toString(), 2, LISTENER.events("error:PROCESSING_ERROR").size());
    assertEquals("alpha", text("/h-errors/a.txt"));
    assertNull(text("/h-errors/m1.txt"));
    assertTrue(patcher.shouldRetryPatching());

    // The missing files are now served, so the retry can fetch them.
    put(dir, "m1.txt", "missing");
    put(dir, "m2.txt", "gone");
    LISTENER.clear();
    // retryPatching() is called directly rather than through patchAndWait, so the request log is
    // not cleared.
    assertTrue(patcher.retryPatching());
    LISTENER.await("complete");
    assertEquals("gone", text("/h-errors/m2.txt"));
    assertFalse(patcher.shouldRetryPatching());

    // All-or-nothing: a TOC the server does not have ends the session with an error.
    patcher.setAllOrNothing(true);
    // No main.toc is written into this new folder, so fetching the TOC fails and the session ends
    // with "cancelled" rather than "complete".
    serve("errors2", "/h-errors2/");
    LISTENER.clear();
    assertTrue(patcher.patch());
    LISTENER.await("cancelled");
    assertEquals(1, LISTENER.events("error:ERROR_TOC_DOWNLOAD_FAILED").size());
  }

  @Test
  public void pauseResumeAndCancelActOnARunningSession() throws Exception {
    String prefix = serve("control", "/h-control/");
    // The latch sits in an array so the route lambda sees the replacement latches that later
    // phases swap in.
    CountDownLatch[] gate = {new CountDownLatch(1)};
    byte[] slow = "slow".getBytes(StandardCharsets.UTF_8);
    // The reply for file-slow.txt is held until the gate opens or 30 seconds pass; the file is
    // only served through this route, never written to the folder.
    server.route(prefix + "file-slow.txt", r -> {
      gate[0].await(30, TimeUnit.SECONDS);
      return StubServer.Reply.of(200, "text/plain", slow);
    });
    toc("main.toc", line("file-slow.txt", "slow"), put(dir, "file-x.txt", "x") + "\t1");

    // Paused: the downloads arrive but nothing is saved until resume().
    LISTENER.clear();
    assertTrue(patcher.patch());
    waitFor(() -> fetched(prefix).contains("file-slow.txt"), "file-slow.txt requested");
    patcher.pause();
    assertTrue(patcher.isPaused());
    gate[0].countDown();
    // The second file is still requested after pause(), so downloads go on while paused; only
    // saving and progress are held back, as the next check shows.
    waitFor(() -> fetched(prefix).contains("file-x.txt"), "file-x.txt requested");
    idle(500);
    assertTrue(LISTENER.events().toString(), LISTENER.events("progress:/h-control/file-").isEmpty());
    patcher.resume();
    LISTENER.await("complete");
    assertEquals("slow", text("/h-control/file-slow.txt"));

    // Cancelled while paused: the work held back is dropped, resume() does not run it.
    local("/h-control/file-slow.txt").delete();
    // Both local copies are removed so the next session has to download them again.
    local("/h-control/file-x.txt").delete();
    // The previous latch is already open, so a fresh one holds the slow reply again.
    gate[0] = new CountDownLatch(1);
    LISTENER.clear();
    server.clearRequests();
    assertTrue(patcher.patch());
    waitFor(() -> fetched(prefix).contains("file-slow.txt"), "file-slow.txt requested");
    patcher.pause();
    gate[0].countDown();
    waitFor(() -> fetched(prefix).contains("file-x.txt"), "file-x.txt requested");
    idle(300);
    patcher.cancel();
    LISTENER.await("cancelled");
    // resume() after a cancel must not replay the work that was held back while paused.
    patcher.resume();
    idle(500);
    assertTrue(LISTENER.events().toString(), LISTENER.events("progress:/h-control/file-").isEmpty());
    assertTrue(LISTENER.events("complete").isEmpty());
    assertNull(text("/h-control/file-slow.txt"));

    // Cancelled during a download: its answer is dropped and a new session runs.
    gate[0] = new CountDownLatch(1);
    LISTENER.clear();
    server.clearRequests();
    assertTrue(patcher.patch());
    waitFor(() -> fetched(prefix).contains("file-slow.txt"), "file-slow.txt requested");
    // Cancelling before the gate opens means the slow reply arrives only after the session is
    // cancelled.
    patcher.cancel();
    gate[0].countDown();
    LISTENER.await("cancelled");
    idle(500);
    assertTrue(LISTENER.events().toString(), LISTENER.events("progress:/h-control/file-").isEmpty());
    assertTrue(LISTENER.events("complete").isEmpty());
    assertNull(text("/h-control/file-slow.txt"));
    // The gate is already open, so this new session gets its reply at once and completes.
    patchAndWait();
    assertEquals("slow", text("/h-control/file-slow.txt"));
  }

  @Test
  public void deferredPatchIsAppliedOnlyByApplyPatchOnce() throws Exception {
    patcher.setDeferredCleanUp(true);
    serve("deferred", "/h-deferred/");
    toc("main.toc", put(dir, "a.txt", "alpha"));
    patchAndWait();
    assertNull(text("/h-deferred/a.txt"));
    // With deferred clean-up on, the download is kept under the ._zfp name and a.txt itself is not
    // written.
    assertTrue(local("/h-deferred/a.txt._zfp").isFile());

    patcher.applyPatch();
    assertEquals("alpha", text("/h-deferred/a.txt"));
    assertFalse(local("/h-deferred/a.txt._zfp").exists());
    // A second applyPatch() adds no event; the event list was not cleared since the patch, so it
    // covers both calls.
    patcher.applyPatch();
    assertEquals(Arrays.asList("applied"), LISTENER.events("applied"));
  }

  @Test
  public void purgeRemovesUnreferencedAndMatchingFiles() throws Exception {
    serve("purge", "/h-purge/");
    toc("main.toc", put(dir, "a.txt", "alpha"), put(dir, "img/b.png", "beta"));
    patchAndWait();
    // These files appear in no TOC; img/ already exists from b.png, so writing into it needs no
    // mkdirs.
    for (String stray : new String[] {"/h-purge/stray.txt", "/h-purge/img/old.png"}) {
      Files.write(local(stray).toPath(), new byte[] {1});
    }

    patcher.purgeUnreferencedPatcherFiles();
    assertFalse(local("/h-purge/stray.txt").exists());
    assertFalse(local("/h-purge/img/old.png").exists());
    assertEquals("alpha", text("/h-purge/a.txt"));
    assertEquals("beta", text("/h-purge/img/b.png"));
    assertTrue(local("/h-purge/main.toc").isFile());

    // The "*.png" pattern matches b.png inside img/, while a.txt is kept.
    patcher.purgePatchedFiles("/h-purge/", Arrays.asList("*.png"));
    assertFalse(local("/h-purge/img/b.png").exists());
    assertEquals("alpha", text("/h-purge/a.txt"));
  }
}
