package com.meldelix.sdk.patch.model;

/**
 * One line of a table of contents: md5, file, size in bytes and an optional priority (lower comes
 * first). The number setters throw NumberFormatException on text that is not a number.
 */
public class TOCEntry {
    private String mMd5;
    private PatcherFile mPatcherFile;
    private long mFileSize;
    /**
     * Stays 0 when the entry gives no priority.
     */
    private int mPriority;

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String aMd5) {
        // Trimmed so that stray whitespace from the TOC line does not break md5 comparisons.
        mMd5 = (aMd5 != null) ? aMd5.trim() : null;
    }

    public PatcherFile getPatcherFile() {
        return mPatcherFile;
    }

    public void setPatcherFile(PatcherFile aPatcherFile) {
        mPatcherFile = aPatcherFile;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String aFileSize) {
        // Null throws NullPointerException before any parsing.
        mFileSize = Long.parseLong(aFileSize.trim());
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(String aPriority) {
        mPriority = Integer.parseInt(aPriority.trim());
    }
}
