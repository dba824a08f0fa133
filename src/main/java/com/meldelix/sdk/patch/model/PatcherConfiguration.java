package com.meldelix.sdk.patch.model;

import java.io.Serializable;

/**
 * The locations of one patch session: the TOC URL, the server base URL of the assets and the local
 * base path (starting and ending with "/") the files are written under.
 */
public class PatcherConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These stay null until set, and nothing here checks them.
     */
    private String mTOCURL;
    private String mBaseClientFileSystemPath;
    private String mBaseServerAssetsURL;

    public String getTOCURL() {
        return mTOCURL;
    }

    public void setTOCURL(String aTOCURL) {
        mTOCURL = aTOCURL;
    }

    public String getBaseClientFileSystemPath() {
        return mBaseClientFileSystemPath;
    }

    public void setBaseClientFileSystemPath(String aBaseClientFileSystemPath) {
        mBaseClientFileSystemPath = aBaseClientFileSystemPath;
    }

    public String getBaseServerAssetsURL() {
        return mBaseServerAssetsURL;
    }

    public void setBaseServerAssetsURL(String aBaseServerAssetsURL) {
        mBaseServerAssetsURL = aBaseServerAssetsURL;
    }
}
