// Stand-in for the game's asset host (not rebuilt): files from a folder, e.g. rich notification images.
package com.meldelix.stubserver;

import java.io.File;

/** Serves FOLDER at /assets (the BaseAssetURL meta-data); tests write the files they need there. */
public final class AssetStub {

    public static final File FOLDER = new File("target/stub-assets");

    private AssetStub() {
    }

    static void install(StubServer s) {
        FOLDER.mkdirs();
        s.serveFolder("/assets/", FOLDER);
    }
}
