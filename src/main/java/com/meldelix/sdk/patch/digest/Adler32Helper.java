package com.meldelix.sdk.patch.digest;

/**
 * A rolling Adler-32 over a window of blockSize bytes. The constructor fills the window through
 * initBuffer(); bump() then slides it one byte, giving the same value as java.util.zip.Adler32
 * over the window's bytes in order. The window is a circular buffer whose oldest byte is at
 * getIndex().
 */
public abstract class Adler32Helper {
    /**
     * The largest prime below 2^16, as Adler-32 defines it.
     */
    private static final int MOD_ADLER = 65521;

    private final byte[] mBuffer;
    private int mIndex = 0;
    /**
     * Adler-32 starts with A = 1 and B = 0.
     */
    private int mA = 1;
    private int mB = 0;

    public Adler32Helper(int blockSize) {
        mBuffer = new byte[blockSize];
        // This runs inside the constructor, so fields of the subclass are not yet initialised when
        // initBuffer is called.
        initBuffer(mBuffer);
        for (byte value : mBuffer) {
            mA = (mA + (value & 0xFF)) % MOD_ADLER;
            mB = (mB + mA) % MOD_ADLER;
        }
    }

    /**
     * Fills the first window.
     *
     * @return true when the window could be filled
     */
    public abstract boolean initBuffer(byte[] buf);

    public int getValue() {
        return (mB << 16) | mA;
    }

    /**
     * Drops the oldest byte of the window and appends nextByte (0-255).
     *
     * @return the Adler-32 of the new window
     */
    public int bump(int nextByte) {
        int oldByte = mBuffer[mIndex] & 0xFF;
        int newByte = nextByte & 0xFF;
        mBuffer[mIndex] = (byte) newByte;
        mIndex = (mIndex + 1) % mBuffer.length;

        // Only the byte leaving and the byte entering change A.
        mA = (mA - oldByte + newByte) % MOD_ADLER;
        if (mA < 0) {
            mA += MOD_ADLER;
        }
        // B loses blockSize times the old byte, and the 1 that its A carried, and gains the new A.
        // For example, window {1,2} has A=4, B=6, and bump(3) gives A=6, B=9, the same as over
        // {2,3}. The product is a long to avoid int overflow.
        mB = (int) ((mB - (long) mBuffer.length * oldByte + mA - 1) % MOD_ADLER);
        if (mB < 0) {
            mB += MOD_ADLER;
        }
        return getValue();
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * @return the number of window bytes from getIndex() to the end of the buffer
     */
    public int getLength() {
        // With getIndex() this gives the window in order: buffer[index..end) and then
        // buffer[0..index).
        return mBuffer.length - mIndex;
    }
}
