package com.meldelix.sdk.patch.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stores information about the files currently on the server
 * 
 */
public class TableOfContents {
    private PatcherFile mPatcherFile;

    /*
     * The entries in this patch
     */
    private List<TOCEntry> mEntries;

    private static final String ZFP_EXT = ".zfp";


    /**
     * 
     * @param aPatcherFile
     */
    public TableOfContents(PatcherFile aPatcherFile) {
        mPatcherFile = aPatcherFile;
        mEntries = new ArrayList<TOCEntry>();
    }

    public void sortByPriority() {
        Collections.sort(mEntries, new Comparator<TOCEntry>() {
            @Override
            public int compare(TOCEntry tocEntry1, TOCEntry tocEntry2) {
                // Ascending priority; equal priorities keep their order because Collections.sort
                // is stable.
                return ((tocEntry1.getPriority() < tocEntry2.getPriority()) ? -1 : ((tocEntry2.getPriority() < tocEntry1.getPriority()) ? 1 : 0));
            }
        });
    }

    /**
     * @return the patcherFile
     */
    public PatcherFile getPatcherFile() {
        return mPatcherFile;
    }

    /**
     * @return the entries
     */
    public List<TOCEntry> getEntries() {
        return mEntries;
    }

    /**
     * @param entries
     *            the entries to set
     */
    public void setEntries(List<TOCEntry> entries) {
        mEntries = entries;
    }

    /**
     * @param enableFingerprinting
     *            <code>true</code> for using ZFP instead of ZBD
     * @return the list of TOCEntries with respect to whether we are fingerprinting
     */
    public List<TOCEntry> entriesWithFingerprintingEnabled(boolean enableFingerprinting) {
        ArrayList<TOCEntry> removedTocEntries = new ArrayList<TOCEntry>(mEntries.size());
        for (TOCEntry entry : mEntries) {
            PatcherFile patcherFile = entry.getPatcherFile();
            if (patcherFile.isFingerprint()) {
                if (enableFingerprinting) {
                    // keep the ZFP entry and drop the entry of the file it fingerprints
                    TOCEntry associatedEntry = associatedTocEntryFromFingerprintTocEntry(entry);
                    removedTocEntries.add(associatedEntry);
                } else {
                    // remove the ZFP entry
                    removedTocEntries.add(entry);
                }
            }
        }
        ArrayList<TOCEntry> tocEntries = new ArrayList<TOCEntry>(mEntries);
        // removeAll uses TOCEntry equality, so every equal entry is removed, not just one
        // instance.
        tocEntries.removeAll(removedTocEntries);
        return tocEntries;
    }

    /**
     * @param fingerprintTocEntry
     *            ZFP TOC entry
     * @return the corresponding entry of the fingerprinted file, or the given entry if it is not a ZFP entry
     */
    public TOCEntry associatedTocEntryFromFingerprintTocEntry(TOCEntry fingerprintTocEntry) {
        PatcherFile fingerprintFile = fingerprintTocEntry.getPatcherFile();
        if (fingerprintFile.isFingerprint()) {
            TOCEntry associatedEntry = null;
            // remove the ZFP extension to get the file filename
            String associatedFileName = getLocalPathWithoutZFP(fingerprintFile);
            // find the TOC entry with that local path
            for (TOCEntry entry : mEntries) {
                PatcherFile patcherFile = entry.getPatcherFile();
                String entryFileName = patcherFile.getLocalPath();
                if (associatedFileName.equals(entryFileName)) {
                    associatedEntry = entry;
                    break;
                }
            }
            if (associatedEntry == null) {
                throw new IllegalStateException("Unable to locate TOC entry for " + associatedFileName);
            } else {
                fingerprintTocEntry = associatedEntry;
            }
        }
        return fingerprintTocEntry;
    }

    /**
     * @param fingerprintFile
     * @return the local path minus any ZFP
     */
    public String getLocalPathWithoutZFP(PatcherFile fingerprintFile) {
        // This always strips the last four characters without checking the suffix, so it must be
        // passed only ZFP files; a shorter path throws.
        String localPath = fingerprintFile.getLocalPath();
        return localPath.substring(0, localPath.length() - ZFP_EXT.length());
    }
}
