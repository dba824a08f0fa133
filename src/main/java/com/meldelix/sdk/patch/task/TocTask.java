/*
 * Parses a fetched table of contents, compares each entry with the previously stored copy and with
 * the file on disk, and dispatches the work through the delegate. run goes in a fixed order: it
 * loads the old entries keyed by file name, parses the remote lines into mToc, sorts them by
 * priority, then walks them in processEntries. A changed plain file is fetched, a fingerprint
 * entry goes through processFingerprint, a nested TOC is handed back through patchToc, and an
 * unchanged file is reported as validated. Cancellation is checked between phases and before each
 * entry.
 */
package com.meldelix.sdk.patch.task;

import android.util.Log;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.TOCEntry;
import com.meldelix.sdk.patch.model.TableOfContents;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

public class TocTask extends BaseTask {

    /**
     * The remote TOC text, decoded from the entity bytes with the platform default charset. It is
     * also what saveNestedToc receives at the end.
     */
    private final String mData;
    private final TableOfContents mToc;
    private final HashMap<String, TOCEntry> mOldEntriesHashMap;
    /**
     * Passed into every PatcherFile built from a TOC line, old or remote.
     */
    private boolean mIsFetchingHashedFiles = false;
    /**
     * Selects the entries through entriesWithFingerprintingEnabled. The shorter constructor sets
     * it to true.
     */
    private boolean mIsFingerprintEnabled = false;

    public TocTask(byte[] data, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate, boolean shouldHashFiles) {
        this(data, patcherFile, fileAccessManager, delegate, shouldHashFiles, true);
    }

    public TocTask(byte[] data, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate, boolean shouldHashFiles, boolean isFingerprintEnabled) {
        super(data, patcherFile, fileAccessManager, delegate);
        mIsFetchingHashedFiles = shouldHashFiles;
        mIsFingerprintEnabled = isFingerprintEnabled;
        // Create objects
        mData = new String(getEntityData());
        mToc = new TableOfContents(getPatcherFile());
        mOldEntriesHashMap = new HashMap<String, TOCEntry>();
    }

    /**
     * Expects tab-separated fields: md5, name, size and an optional priority. For example,
     * "h1\tdir/a.bin\t120\t2" gives md5 h1, file dir/a.bin, size "120" and priority "2". A line
     * with fewer than three fields, or a name that fails staysInsideBase, yields an entry with no
     * PatcherFile, and both callers drop such entries.
     */
    private TOCEntry createTableOfContentsLine(String line) {
        TOCEntry entry = new TOCEntry();
        String[] entrysplit = line.split("\\t");
        if (entrysplit != null && entrysplit.length >= 3) {
            String md5Hash = entrysplit[0];
            entry.setMd5(md5Hash);

            String fullFileName =  entrysplit[1];
            if (getPatcherFile() != null && fullFileName != null && staysInsideBase(fullFileName)) {
                PatcherFile oldPatcherFile =  getPatcherFile();
                entry.setPatcherFile(new PatcherFile(oldPatcherFile.getPatcherConfiguration(), fullFileName, mIsFetchingHashedFiles, md5Hash));
            }
            entry.setFileSize(entrysplit[2]);
            if (entrysplit.length > 3) {
                entry.setPriority(entrysplit[3]);
            }
        }
        return entry;
    }

    /**
     * Rejects absolute names, names with a leading slash or backslash, and any ".." segment.
     * "a/../b" is rejected, but "a/b..c" passes because its segment is "b..c" rather than "..".
     */
    private static boolean staysInsideBase(String fileName) {
        if (new File(fileName).isAbsolute() || fileName.startsWith("/") || fileName.startsWith("\\")) {
            return false;
        }
        // The split uses both separators, so "a\..\b" is caught as well as "a/../b".
        for (String part : fileName.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the previous TOC from this file's local path. If no text is returned, the map stays
     * empty and every entry is judged only by the disk check. If two lines name the same file, the
     * later line wins.
     */
    private void loadOldEntriesHashTable() {
        if (getFileAccessManager() != null && getPatcherFile() != null) {
            String oldTocFileContent = getFileAccessManager().readFileText(getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            if (oldTocFileContent != null) {
                String [] oldTocFileContentSplit = oldTocFileContent.split("\\n");
                for (int oldTocLineNum = 0 ; oldTocLineNum < oldTocFileContentSplit.length ; oldTocLineNum++) {
                    TOCEntry oldTocEntry = createTableOfContentsLine(oldTocFileContentSplit[oldTocLineNum]);
                    if (oldTocEntry != null && oldTocEntry.getPatcherFile() != null) {
                            mOldEntriesHashMap.put(oldTocEntry.getPatcherFile().getFileName(), oldTocEntry);
                    }   
                }   
            }   
        }   
    }   

    /**
     * Appends straight into the list that mToc returns, so mToc holds the parsed entries without a
     * separate setter.
     */
    private void processRemoteTocContent() {
        if (mData != null) {
            List<TOCEntry> mToCEntries = mToc.getEntries();
            String [] dataSplit = mData.split("\\n");
            for (int lineNumber = 0 ; lineNumber < dataSplit.length ; lineNumber++) {
                TOCEntry entry = createTableOfContentsLine(dataSplit[lineNumber]);
                // Lines that gave no file are left out, so they are neither handled nor counted.
                if (entry.getPatcherFile() != null) {
                    mToCEntries.add(entry);
                }
            }
        }
    }

    /**
     * Works in two stages. First, an old entry with a different md5, name or size marks the file
     * as changed. If nothing differs, or there is no old entry, a non-fingerprint file is then
     * checked on disk: it must exist, have the listed size and match the md5. A fingerprint entry
     * with no differing old entry counts as unchanged.
     */
    private boolean hasLocalEntryChanged(TOCEntry localTocEntry, TOCEntry remoteTocEntry) {
        boolean hasFileChanged = false;         

        if (localTocEntry != null && localTocEntry.getPatcherFile() != null) {
            if (!remoteTocEntry.getMd5().equals(localTocEntry.getMd5()) ||
                    !remoteTocEntry.getPatcherFile().getFileName().equals(localTocEntry.getPatcherFile().getFileName()) ||
                    (remoteTocEntry.getFileSize() != localTocEntry.getFileSize())) {
                //Local TOC does NOT match remote TOC
                hasFileChanged = true;
            } else {
                hasFileChanged = false;
            }
        }

        if (!hasFileChanged && !remoteTocEntry.getPatcherFile().isFingerprint()) { //no need to check fingerprints
            File destFile = getFileAccessManager().getFileObject(remoteTocEntry.getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            // Hashing reads the whole file, so this runs only when the cheaper comparisons found
            // no difference.
            if (destFile == null || !destFile.exists() || (destFile.length() != remoteTocEntry.getFileSize()) || !remoteTocEntry.getMd5().equals(computeMD5(destFile))) {
                hasFileChanged = true; //local file is missing or does not match the TOC
            } else {
                hasFileChanged = false; //local file matches
            }
        }
        return hasFileChanged;
    }

    /**
     * Reads the whole file into a buffer sized to its length and hashes it. A zero-length file, or
     * any exception, returns the initial empty string, and the exception is only logged.
     */
    public static String computeMD5(File file) {
        String retVal = "";
        InputStream is = null;
        int readBytes;
        byte[] readBuffer = new byte[8192];
        try {
            if (file.length() > 0) {
                is = new FileInputStream(file);

                // If the file grows while it is read, put overflows this buffer, and the exception
                // is caught and logged like any other failure.
                ByteBuffer readBytesBuffer = ByteBuffer.allocate((int)file.length());
                while ((readBytes = is.read(readBuffer)) > 0) {
                    readBytesBuffer.put(readBuffer, 0, readBytes);
                }

                retVal = PatcherUtil.md5hash(readBytesBuffer.array());
            }
        } catch (Exception exp) {
            Log.e("Patcher", "Failed to generate md5 checksum for file: " + file.getName() + " with error: " + exp.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        return retVal;
    }

    private void processTOC(PatcherFile tocFile) {
        if (!isCancelled()) {
            getDelegate().patchToc(tocFile);
        }
    }

    private boolean isFileExist(String localPath) {
        boolean retVal = false;
        if (localPath != null && getFileAccessManager() != null) {
            File resultFile = getFileAccessManager().getFileObject(localPath, PatcherUtil.getFileType());
            if(resultFile != null && resultFile.exists()) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * A fingerprint can only patch a full file that already exists locally. If that file is
     * missing, the full file is fetched instead and the fingerprint is not used.
     */
    private void processFingerprint(PatcherFile remoteFpPatcherFile) {
        if (!isCancelled()) {
            PatcherFile fullFilePatcherFile =  remoteFpPatcherFile.getAssociatedPatcherFile();
            if (!isFileExist(fullFilePatcherFile.getLocalPath())) {
                getDelegate().fetch(fullFilePatcherFile);
            } else {
                getDelegate().processFingerprint(remoteFpPatcherFile);
            }
        }
    }

    /**
     * The count is reported before any dispatch, and it includes entries that end up validated. A
     * cancel in the middle returns early, skipping the final onFileUpdated and saveNestedToc
     * calls.
     */
    private void processEntries() {
        List<TOCEntry> entries = mToc.entriesWithFingerprintingEnabled(mIsFingerprintEnabled);
        int size = entries.size();
        getDelegate().onEntriesFound(size);
        for (TOCEntry remoteTocEntry : entries) {
            if (isCancelled()) {
                return;
            }
            if(remoteTocEntry != null && remoteTocEntry.getPatcherFile() != null) {
                PatcherFile patcherFile = remoteTocEntry.getPatcherFile();

                boolean hasFileChanged = false;
                if(remoteTocEntry.getPatcherFile().isFingerprint()) {
                    //a fingerprint entry is checked against its associated full file
                    TOCEntry fullFileToCEntry = mToc.associatedTocEntryFromFingerprintTocEntry(remoteTocEntry);
                    // The link is set before dispatch so that processFingerprint can reach the
                    // full file through getAssociatedPatcherFile.
                    patcherFile.setAssociatedPatcherFile(fullFileToCEntry.getPatcherFile());
                    // The change check compares the full file's old and remote entries, not the
                    // fingerprint's own, because the fingerprint only matters if the full file is
                    // out of date.
                    TOCEntry oldTocEntry =  mOldEntriesHashMap.get(fullFileToCEntry.getPatcherFile().getFileName());
                    hasFileChanged = hasLocalEntryChanged(oldTocEntry, fullFileToCEntry);
                } else {
                    TOCEntry oldTocEntry =  mOldEntriesHashMap.get(remoteTocEntry.getPatcherFile().getFileName());
                    hasFileChanged = hasLocalEntryChanged(oldTocEntry, remoteTocEntry);
                }
                
                // A nested TOC is always expanded, even when unchanged, so that the files it names
                // are checked and kept by the clean-up.
                if (hasFileChanged || patcherFile.isToc()) {
                    if (patcherFile.isToc()) {
                        processTOC(patcherFile);
                    } else if (patcherFile.isFingerprint()) {
                        processFingerprint(patcherFile);
                    } else {
                        getDelegate().fetch(patcherFile);
                    }
                } else {
                    //this entity was validated
                    getDelegate().onFileValidated(patcherFile);
                }
            }
        }

        //notify the delegate the current Toc file has been updated
        //save the current nested TOC to local storage
        getDelegate().onFileUpdated(getPatcherFile());
        // Hands the unparsed remote text to the delegate for storage. This runs only when the loop
        // finished without being cancelled.
        getDelegate().saveNestedToc(getPatcherFile(), mData);
    }

    @Override
    public void run() {
        // With no delegate nothing runs, because every result is reported through it.
        if (!isCancelled() && getDelegate() != null) {
            //load the entries of local copy of the TOC into mOldEntriesHashMap
            loadOldEntriesHashTable();
            if (!isCancelled()) {
                //process the fetched data by splitting into newlines
                processRemoteTocContent();
                // Sorting before processEntries makes the fetch and validate callbacks go out in
                // priority order.
                if (!isCancelled()) {
                    //sort the consolidated toc based on the priority
                    mToc.sortByPriority();
                    if (!isCancelled()) {
                        //go through each entry if the local file has changed then fetch it accordingly (full/fingerprint)
                        processEntries();
                    }
                }
            }
        }
    }
}
