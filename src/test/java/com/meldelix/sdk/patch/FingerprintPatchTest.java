package com.meldelix.sdk.patch;

import static com.meldelix.sdk.patch.PatchRecorder.LISTENER;
import static com.meldelix.sdk.patch.PatchRecorder.local;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.patch.util.PatcherUtil;
import com.meldelix.stubserver.StubServer;
import com.meldelix.stubserver.ZfpMaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Fingerprint (delta) patching, run as its caller would once Wonka has started. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintPatchTest {
  /**
   * Block size for both the fingerprints and the test data, so block n covers bytes n*64 to
   * n*64+63 (block 2 is 128-191).
   */
  private static final int BLOCK = 64;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final StubServer server = StubServer.get();
  private final Patcher patcher = Patcher.INSTANCE;
  private File dir;
  private String prefix;
  private String localPath;

  @Before
  public void startAndInit() throws Exception {
    PatchRecorder.launch();
    // Patcher.INSTANCE is shared by every test, so fingerprinting is switched on here and off
    // again after each test.
    patcher.setEnableFingerprinting(true);
  }

  @After
  public void fingerprintingOff() {
    patcher.setEnableFingerprinting(false);
  }

  /** Serves a new folder at /patch-i/name/ and patches a.bin (with its fingerprint) from v1. */
  private void serveAndPatch(String name, byte[] v1) throws Exception {
    dir = tmp.newFolder();
    prefix = "/patch-i/" + name + "/";
    server.serveFolder(prefix, dir);
    // A local folder per name keeps each test's files apart.
    localPath = "/i-" + name + "/a.bin";
    patcher.setup(server.url() + prefix + "main.toc", "/i-" + name + "/");
    // No local file yet: a.bin is fetched whole.
    toc(withZfp("a.bin", v1));
    patchAndWait();
    assertArrayEquals(v1, localBytes());
  }

  private String put(String path, byte[] bytes) throws IOException {
    Files.write(new File(dir, path).toPath(), bytes);
    // A TOC line is md5, path and size, separated by tabs.
    return PatcherUtil.md5hash(bytes) + "\t" + path + "\t" + bytes.length;
  }

  /** Serves a file and its fingerprint; returns their two TOC lines. */
  private String withZfp(String path, byte[] bytes) throws IOException {
    String line = put(path, bytes);
    // The fingerprint is served as path + ".zfp" and listed right after its file.
    File zfp = ZfpMaker.write(new File(dir, path), BLOCK);
    return line + "\n" + put(path + ".zfp", Files.readAllBytes(zfp.toPath()));
  }

  private void toc(String... lines) throws IOException {
    Files.write(new File(dir, "main.toc").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
  }

  private void patchAndWait() {
    LISTENER.clear();
    server.clearRequests();
    assertTrue(patcher.patch());
    LISTENER.await("complete");
    assertTrue(LISTENER.events().toString(), LISTENER.events("error").isEmpty());
  }

  private byte[] localBytes() throws IOException {
    return Files.readAllBytes(local(localPath).toPath());
  }

  /** The Range headers of the requests for a.bin itself, sorted; a whole-file GET shows as "all". */
  private List<String> aBinRequests() {
    List<String> out = new ArrayList<>();
    for (StubServer.Request r : server.requests(prefix + "a.bin")) {
      // requests() matches by prefix and would also count a.bin.zfp, so only the exact path is
      // kept.
      if (r.path.equals(prefix + "a.bin")) out.add(r.header("Range") == null ? "all" : r.header("Range"));
    }
    Collections.sort(out);
    return out;
  }

  private static byte[] random(int length) {
    byte[] bytes = new byte[length];
    // Seeded by length, so equal lengths give equal bytes. The fallback test relies on v1, v2 and
    // v3 all differing in length.
    new Random(length).nextBytes(bytes);
    return bytes;
  }

  @Test
  public void changedBlocksAreFetchedByRangeAndTheRestIsReused() throws Exception {
    byte[] v1 = random(10 * BLOCK);
    // Blocks 3 and 4 are identical: both must be rebuilt from the one local copy.
    System.arraycopy(v1, 3 * BLOCK, v1, 4 * BLOCK, BLOCK);
    serveAndPatch("delta", v1);

    // v2: one byte changed in block 2, three bytes inserted in block 6, so blocks 7-9 are found at
    // unaligned offsets of the local file and a short block 10 follows.
    byte[] v2 = new byte[v1.length + 3];
    System.arraycopy(v1, 0, v2, 0, 6 * BLOCK + 10);
    v2[2 * BLOCK + 5] ^= 1;
    v2[6 * BLOCK + 10] = 1;
    v2[6 * BLOCK + 11] = 2;
    v2[6 * BLOCK + 12] = 3;
    System.arraycopy(v1, 6 * BLOCK + 10, v2, 6 * BLOCK + 13, v1.length - 6 * BLOCK - 10);
    toc(withZfp("a.bin", v2));
    patchAndWait();

    assertArrayEquals(v2, localBytes());
    // Only block 2, block 6 and the 3-byte tail at 640 are fetched.
    assertEquals(Arrays.asList("bytes=128-191", "bytes=384-447", "bytes=640-643"), aBinRequests());
    assertEquals(1, server.requests(prefix + "a.bin.zfp").size());
    // A file fetched in ranges still reports progress once.
    assertEquals(1, LISTENER.events("progress:/i-delta/a.bin:").size());
    // With clean-up not deferred, the ._zfp working copy must be gone after completion.
    assertFalse(local("/i-delta/a.bin._zfp").exists());
  }

  @Test
  public void fileWhoseBlocksAllMatchCompletesWithoutRangeRequests() throws Exception {
    byte[] v1 = random(8 * BLOCK);
    serveAndPatch("same", v1);

    // v2 holds v1's blocks in another order.
    byte[] v2 = v1.clone();
    // Swaps blocks 1 and 5, so every block of v2 already exists locally.
    System.arraycopy(v1, 5 * BLOCK, v2, BLOCK, BLOCK);
    System.arraycopy(v1, BLOCK, v2, 5 * BLOCK, BLOCK);
    toc(withZfp("a.bin", v2));
    patchAndWait();

    assertArrayEquals(v2, localBytes());
    assertEquals(Collections.emptyList(), aBinRequests());
    assertEquals(1, server.requests(prefix + "a.bin.zfp").size());
  }

  @Test
  public void badOrMissingFingerprintFallsBackToAFullDownload() throws Exception {
    byte[] v1 = random(6 * BLOCK);
    serveAndPatch("fallback", v1);

    // A fingerprint that is not one: the whole file is fetched instead.
    byte[] v2 = random(7 * BLOCK);
    // The fingerprint line is listed, but its content cannot be parsed.
    toc(put("a.bin", v2), put("a.bin.zfp", "not a fingerprint".getBytes(StandardCharsets.UTF_8)));
    patchAndWait();
    assertArrayEquals(v2, localBytes());
    assertEquals(Arrays.asList("all"), aBinRequests());

    // A fingerprint the host never answers: the whole file is fetched and saved as a.bin.
    server.route(prefix + "a.bin.zfp", r -> {
      throw new Error("stub: no reply for the fingerprint (test)");
    });
    byte[] v3 = random(5 * BLOCK);
    toc(withZfp("a.bin", v3));
    patchAndWait();
    assertArrayEquals(v3, localBytes());
    assertEquals(Arrays.asList("all"), aBinRequests());
    assertFalse(local("/i-fallback/a.bin.zfp._zfp").exists());
  }
}
