package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.digest.Adler32Helper;
import com.meldelix.sdk.patch.model.AdlerChecksum;
import com.meldelix.sdk.patch.model.MD5Checksum;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.model.ZFPFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fingerprint patching: reuses blocks of the existing local file that match the fingerprint
 * checksums, writes them into a scratch file sized to the new length, then asks only for the
 * blocks still missing. Any failure falls back to a full fetch.
 */
public class FpTask extends BaseTask {
    private static final String LOG_TAG = "FpTask";

    private static final String MD5_DIGEST = "md5";
    private static final String READ_WRITE_TO_FS = "rwd";

    private File mLocalFile;
    private int mBlockSize;
    private int mDestSize;
    private HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> mChecksums;
    private ZFPFile mZfpFile;
    private RandomAccessFile mScratchFile;

    public FpTask(byte[] data, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate) {
        super(data, patcherFile, fileAccessManager, delegate);
    }

    /**
     * Cancels first so the fallback fetch at the end of run() is skipped after a failure has been
     * reported.
     */
    private void notifyError() {
        this.cancel();
        getDelegate().onFileFailed(getPatcherFile());
    }

    private boolean isValidForPatching() {
        boolean valid = false;
        if (mLocalFile != null && mLocalFile.exists()) {
            // A file shorter than one block cannot fill even the first rolling window, so nothing
            // can be reused.
            if (mLocalFile.length() < mBlockSize) {
                Log.d(LOG_TAG, "local file < blocksize");
            } else {
                valid = true;
            }
        } else {
            Log.d(LOG_TAG, "local file doesnt exist");
        }
        return valid;
    }

    private void prepareScratch() throws IOException {
        File destFile = getFileAccessManager().getFileObject(getPatcherFile().getLocalScratchPath(), PatcherUtil.getFileType());
        mScratchFile = new RandomAccessFile(destFile, READ_WRITE_TO_FS);
        // Resizes only when needed, so an existing scratch file of the right length keeps its
        // contents.
        if (!destFile.exists() || (destFile.length() != mDestSize)) {
            mScratchFile.setLength(mDestSize);
        }
    }

    /**
     * The MD5 of the window in byte order: the helper buffer is circular, so the window runs from
     * its current index to the end and then from 0 up to that index.
     */
    private synchronized byte[] getMD5DigestFromAdlerHelper(Adler32Helper myAdler) {
        byte[] window = new byte[myAdler.getBuffer().length];
        System.arraycopy(myAdler.getBuffer(), myAdler.getIndex(), window, 0, myAdler.getLength());
        System.arraycopy(myAdler.getBuffer(), 0, window, myAdler.getLength(), myAdler.getIndex());
        return PatcherUtil.md5hash(window).getBytes();
    }

    /**
     * Checks the cheap Adler value first and computes the MD5 only on a hit. A matched block is
     * written at index * block size, e.g. index 3 with 1024-byte blocks goes to offset 3072, and
     * at the index of every identical block. The helper buffer is circular, so it is written from
     * its current index to the end and then from 0 up to that index to restore byte order. Each
     * match is removed so that only unmatched blocks remain for requestSegments.
     */
    private boolean lookupAdler(int adler, long offset, Adler32Helper adlerHelper) throws Exception, IOException {
        boolean success = false;
        AdlerChecksum adlerKey = new AdlerChecksum(adler);
        HashMap<MD5Checksum, Integer> checksumTable = mChecksums.get(adlerKey);
        if (checksumTable != null) {
            MD5Checksum md5Key = new MD5Checksum(getMD5DigestFromAdlerHelper(adlerHelper), 0);
            
            // Is there a block match?
            Integer segmentIndex = checksumTable.get(md5Key);
            if (segmentIndex != null) {
                // match, write to file
                for (int index : mZfpFile.getIdenticalBlocks(segmentIndex.intValue())) {
                    mScratchFile.seek(index * mBlockSize);
                    int oldBufferIndex = adlerHelper.getIndex();
                    mScratchFile.write(adlerHelper.getBuffer(), oldBufferIndex, adlerHelper.getLength());
                    if (oldBufferIndex > 0) {
                        mScratchFile.write(adlerHelper.getBuffer(), 0, oldBufferIndex);
                    }
                }
                checksumTable.remove(md5Key); // done with this checksum so remove it
                if (checksumTable.size() == 0) {
                    mChecksums.remove(adlerKey); // done with this Adler if all MD5's are found
                }
                success = true;
            }
        }
        return success;
    }

    private void patchFile() throws Exception {
        BufferedInputStream stream = new BufferedInputStream(new FileInputStream(mLocalFile));

        Adler32Helper myAdler = new Adler32Helper(mBlockSize) {
            @Override
            public boolean initBuffer(byte[] buf) {
                boolean success = false;
                try {
                    // The number of bytes read is ignored; isValidForPatching has already ensured
                    // the file holds at least one block.
                    stream.read(buf);
                    success = true;
                } catch (Exception exp) {}
                return success;
            }
        };

        // Do the initial lookup
        int valueAdler = myAdler.getValue();
        int offset = 0;
        lookupAdler(valueAdler, offset, myAdler);

        // start rolling window til End Of File
        int tail = stream.read();
        while(tail != -1) {
            if (isCancelled()) {
                break;
            }
            // Rolls the window forward one byte, so every byte offset of the local file is tried
            // as a block start.
            valueAdler = myAdler.bump(tail);
            offset ++;
            lookupAdler(valueAdler, offset, myAdler);
            tail = stream.read();
        }
        stream.close();
    }

    /**
     * Requests one inclusive byte range per block still in mChecksums and per block identical to
     * it. For a 1024-byte block at index 2 this is 2048..3071; the end is capped by the
     * destination size.
     */
    private void requestSegments() {
        ArrayList<PatcherRange> ranges = new ArrayList<PatcherRange>();
        for (HashMap<MD5Checksum, Integer> segments : mChecksums.values()) {
            for (Integer segment : segments.values()) {
                for (int index : mZfpFile.getIdenticalBlocks(segment.intValue())) {
                    ranges.add(new PatcherRange(index * mBlockSize, Math.min(mDestSize, ((index + 1) * mBlockSize) - 1)));
                }
            }
        }
        getDelegate().fetchRange(getPatcherFile(), ranges, mScratchFile);
    }

    @Override
    public void run() {
        if (getDelegate() != null) {
            mLocalFile = getFileAccessManager().getFileObject(getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            ZFPFile zfpFile = null;
            try {
                zfpFile = new ZFPFile(getEntityData());
                mZfpFile = zfpFile;
                mBlockSize = zfpFile.getBlockSize();
                mDestSize = zfpFile.getFileLength();
                mChecksums = zfpFile.getChecksums();
            } catch (Exception exp) {
                // notifyError cancels the task, so the full-fetch fallback below is skipped.
                notifyError();
            }
            if (zfpFile != null && isValidForPatching()) {
                try {
                    if (isCancelled()) {
                        return;
                    }
                    prepareScratch();

                    if (!isCancelled()) {
                        patchFile();

                        if (!isCancelled()) {
                            requestSegments();
                            // Returns early so that a successful patch never also triggers a full
                            // fetch.
                            return;
                        }
                    }
                } catch (Exception exp) {
                    // Exceptions during patching fall through to the full fetch below.
                    Log.d(LOG_TAG, "Failed to use fingerprint. While process full download.");
                }
            }
            if (!isCancelled()) {
                getDelegate().fetch(getPatcherFile());
            }
        }
    }
}
