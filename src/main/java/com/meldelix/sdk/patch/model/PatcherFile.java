package com.meldelix.sdk.patch.model;

import android.util.Log;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.net.URI;
import java.net.URL;

/**
 * A patcher file has some conditional responsibilities based on the current
 * patcher configuration. It will construct paths based on the configuration
 * 
 */
public class PatcherFile extends SerializableObject {
    private static final long serialVersionUID = -2923297270653889920L;

    /*
     * Extension appended to the local path for the scratch copy of a file.
     */
    public static final String SCRATCH_EXT = "._zfp";

    private static final String ZFP_EXT = ".zfp";
    private static final String TOC_EXT = ".toc";

    private PatcherConfiguration mPatcherConfiguration;
    private boolean mIsFetchingHashedFiles;
    private String mMd5;
    private String mFilename;
    private PatcherFile mAssociatedPatcherFile;

    public PatcherFile(PatcherConfiguration aPatcherConfiguration, String aFilename, boolean aIsFetchingHashedFiles) {
        this(aPatcherConfiguration, aFilename, aIsFetchingHashedFiles, null);
    }

    public PatcherFile(PatcherConfiguration aPatcherConfiguration, String aFilename, boolean aIsFetchingHashedFiles,
            String aMd5) {
        mPatcherConfiguration = aPatcherConfiguration;
        mFilename = aFilename;
        mIsFetchingHashedFiles = aIsFetchingHashedFiles;
        mMd5 = aMd5;
    }

    /**
     * Is this toc file?
     * 
     * @return
     */
    public boolean isToc() {
        return isFileType(mFilename, TOC_EXT);
    }

    /**
     * Is this zfp file?
     * 
     * @return
     */
    public boolean isFingerprint() {
        return isFileType(mFilename, ZFP_EXT);
    }

    /**
     * Returns the full path to retrieve this file from the server.
     * 
     * @return
     */
    public String getServerPath() {

        String serverPath = null;

        // The root TOC comes from the configured TOC URL. A nested TOC lies under the base URL like
        // any other file.
        if (isToc() && mFilename.equals(PatcherUtil.getFile(mPatcherConfiguration.getTOCURL()))) {
            serverPath = mPatcherConfiguration.getTOCURL();
        } else {
            // toc is never hashed
            if (!mIsFetchingHashedFiles || isToc()) {
                try {
                    URL url = new URL(mPatcherConfiguration.getBaseServerAssetsURL() + mFilename);
                    // Rebuilding through the multi-argument URI constructor percent-encodes
                    // characters such as spaces in the path; if that fails the raw concatenation
                    // is used.
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                            url.getQuery(), url.getRef());
                    serverPath = uri.toURL().toString();
                } catch (Exception aException) {
                    Log.e("Patcher", "Invalid server path url: " + aException.toString());
                    serverPath = mPatcherConfiguration.getBaseServerAssetsURL() + mFilename;
                }
            } else {
                // build the assumed md5 filename and append it to the server
                // path
                String md5Filename = mMd5 + getFileExtension();
                serverPath = mPatcherConfiguration.getBaseServerAssetsURL() + md5Filename;
            }
        }

        return serverPath;
    }

    /**
     * Returns the file extension of the file
     * 
     * @return
     */
    public String getFileExtension() {
        String ext = "";
        // The extension includes the dot and is taken from the last dot anywhere in the name, so
        // "dir.v2/file" gives ".v2/file"; no dot gives "".
        int dotSlot = mFilename.lastIndexOf(".");
        if (dotSlot >= 0) {
            ext = mFilename.substring(dotSlot);
        }
        return ext;
    }

    /**
     * Returns the full local filesystem path to this file
     * 
     * @return
     */
    public String getLocalPath() {
        return mPatcherConfiguration.getBaseClientFileSystemPath() + mFilename;
    }

    /**
     * Returns the local folder of this file: the base path plus the file's own folder.
     */
    public String getLocalFolder() {
        String rootFolder = PatcherUtil.getRoot(this.mFilename);
        return mPatcherConfiguration.getBaseClientFileSystemPath() + rootFolder;
    }

    /**
     * Returns the full local path to a scratch space for an new version of this file
     * 
     * @return
     */
    public String getLocalScratchPath() {
        return getLocalPath() + SCRATCH_EXT;
    }

    /**
     * Returns the filename
     * 
     * @return
     */
    public String getFileName() {
        return mFilename;
    }

    public PatcherConfiguration getPatcherConfiguration() {
        return mPatcherConfiguration;
    }

    public void setAssociatedPatcherFile(PatcherFile aAssociatedPatcherFile) {
        mAssociatedPatcherFile = aAssociatedPatcherFile;
    }

    public PatcherFile getAssociatedPatcherFile() {
        return mAssociatedPatcherFile;
    }

    private boolean isFileType(String fileName, String checkFor) {
        // Validation
        if (fileName == null || checkFor == null)
            return false;

        // Only the filename is lowercased, so the checked extensions must be given in lowercase.
        return fileName.toLowerCase().endsWith(checkFor);
    }

    @Override
    public void preSerialize() {

    }

    @Override
    public void postInflation() {

    }
}
