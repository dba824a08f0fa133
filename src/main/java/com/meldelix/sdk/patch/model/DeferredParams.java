package com.meldelix.sdk.patch.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a deferred patch needs to be applied later: the local folder to clean, the files to keep
 * (by absolute path) and the files ready to be moved into place. The collections are copied.
 */
public class DeferredParams implements Serializable {
    /**
     * Serialization also needs PatcherFile to be Serializable.
     */
    private static final long serialVersionUID = 1L;

    private final String mFolder;
    private final HashMap<String, PatcherFile> mCompleteFiles;
    private final ArrayList<PatcherFile> mReadyFiles;

    public DeferredParams(String aFolder, Map<String, PatcherFile> aCompleteFiles, List<PatcherFile> aReadyFiles) {
        mFolder = aFolder;
        // Copied so later changes to the caller's collections don't reach the deferred patch. Null
        // arguments throw NullPointerException.
        mCompleteFiles = new HashMap<String, PatcherFile>(aCompleteFiles);
        mReadyFiles = new ArrayList<PatcherFile>(aReadyFiles);
    }

    public String getFolder() {
        return mFolder;
    }

    public Map<String, PatcherFile> getCompleteFiles() {
        // Returns the held copy itself, not a new one.
        return mCompleteFiles;
    }

    public List<PatcherFile> getReadyFiles() {
        return mReadyFiles;
    }
}
