package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A fingerprint (.zfp) file: the block checksums of a file on the server. Layout, big-endian:
 * int32 block size, int32 file length, then for each block (the last may be short) an int32
 * Adler-32 followed by the block's md5 as 32 bytes of lowercase hex text.
 */
public class ZFPFile {
    private static final int HEADER_SIZE = 8;
    /**
     * 4 bytes of Adler-32 plus 32 bytes of md5 text per block.
     */
    private static final int ENTRY_SIZE = AdlerChecksum.ADLER_SIZE + MD5Checksum.MD5_SIZE;

    private final int mBlockSize;
    private final int mFileLength;

    // Block index by Adler-32, then by md5; a block that repeats is listed under its first index
    private final HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> mChecksums =
            new HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>>();

    // The indexes of a repeated block, by its first index
    private final HashMap<Integer, List<Integer>> mIdenticalBlocks = new HashMap<Integer, List<Integer>>();

    public ZFPFile(byte[] data) {
        if (data == null || data.length < HEADER_SIZE) {
            throw new IllegalArgumentException("Fingerprint data too short");
        }
        // Read unsigned, then narrowed to int. A value of 2^31 or more turns negative and is
        // rejected below.
        mBlockSize = (int) ByteUtil.getLongFromBytes(data, 0, 4);
        mFileLength = (int) ByteUtil.getLongFromBytes(data, 4, 4);
        if (mBlockSize <= 0 || mFileLength < 0) {
            throw new IllegalArgumentException("Invalid fingerprint header");
        }

        // Rounded up so a short last block counts. For example, length 10000 with blocks of 4096
        // gives 3 blocks. The sum is a long so it cannot overflow.
        long blocks = ((long) mFileLength + mBlockSize - 1) / mBlockSize;
        // The data must hold exactly one entry per block. Length 0 means a header only.
        if (data.length != HEADER_SIZE + blocks * ENTRY_SIZE) {
            throw new IllegalArgumentException("Fingerprint size does not match " + blocks + " blocks");
        }

        for (int i = 0; i < blocks; i++) {
            int offset = HEADER_SIZE + i * ENTRY_SIZE;
            AdlerChecksum adler = new AdlerChecksum(data, offset);
            // Adler-32 values can collide, so each one keys a second map by md5.
            HashMap<MD5Checksum, Integer> md5s = mChecksums.get(adler);
            if (md5s == null) {
                md5s = new HashMap<MD5Checksum, Integer>();
                mChecksums.put(adler, md5s);
            }
            MD5Checksum md5 = new MD5Checksum(data, offset + AdlerChecksum.ADLER_SIZE);
            Integer first = md5s.get(md5);
            // The first occurrence becomes the block's index. Later copies go only into
            // mIdenticalBlocks.
            if (first == null) {
                md5s.put(md5, i);
            } else {
                List<Integer> indexes = mIdenticalBlocks.get(first);
                if (indexes == null) {
                    indexes = new ArrayList<Integer>();
                    // The list starts with the first index, so it names every copy.
                    indexes.add(first);
                    mIdenticalBlocks.put(first, indexes);
                }
                indexes.add(i);
            }
        }
    }

    public int getBlockSize() {
        return mBlockSize;
    }

    public int getFileLength() {
        return mFileLength;
    }

    public HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> getChecksums() {
        // Returns the live map, not a copy.
        return mChecksums;
    }

    /**
     * @return the index of every block equal to the block at aFirstIndex, starting with aFirstIndex
     */
    public List<Integer> getIdenticalBlocks(int aFirstIndex) {
        List<Integer> indexes = mIdenticalBlocks.get(aFirstIndex);
        // A block with no copies gets an immutable one-element list.
        return (indexes != null) ? indexes : Collections.singletonList(aFirstIndex);
    }
}
