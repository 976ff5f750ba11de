/*
 * Holds one two-channel chunk of audio samples with its timestamp. The constructor copies the
 * caller's two buffers into new heap arrays of the same element type, so later reuse of the
 * caller's buffers does not change this chunk. release drops both copies.
 */
package com.brividex.mechikaboola.app.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Sound {
    /**
     * Two slots, one per input buffer; both are null after release.
     */
    public Buffer[] sample = new Buffer[2];
    public long timestamp;
    private final int TYPE_BYTE = 1;
    private final int TYPE_SHORT = 2;
    private final int TYPE_INT = 3;
    private final int TYPE_FLOAT = 4;
    private final int TYPE_DOUBLE = 5;
    private final int TYPE_ETC = 99;

    public Sound(Buffer[] sample, long timestamp) {
        this.timestamp = timestamp;
        saveBuffer(sample);
    }

    public void release(){
        sample[0] = null;
        sample[1] = null;
    }

    /**
     * The element type is taken from the first buffer only, and the second is cast to the same
     * type, so both must be of one kind or a ClassCastException is thrown. For a buffer of any
     * other type, such as CharBuffer, neither slot is set.
     */
    private void saveBuffer(final Buffer[] buffer){
        Buffer lc = buffer[0];
        Buffer rc = buffer[1];

        int type = getBufferType(lc);
        switch(type){
            case TYPE_BYTE:
                sample[0] = ByteBuffer.wrap(makeByteArray(lc));
                sample[1] = ByteBuffer.wrap(makeByteArray(rc));
            break;
            case TYPE_SHORT:
                sample[0] = ShortBuffer.wrap(makeShortArray(lc));
                sample[1] = ShortBuffer.wrap(makeShortArray(rc));
                break;
            case TYPE_INT:
                sample[0] = IntBuffer.wrap(makeIntArray(lc));
                sample[1] = IntBuffer.wrap(makeIntArray(rc));
                break;
            case TYPE_FLOAT:
                sample[0] = FloatBuffer.wrap(makeFloatArray(lc));
                sample[1] = FloatBuffer.wrap(makeFloatArray(rc));
                break;
            case TYPE_DOUBLE:
                sample[0] = DoubleBuffer.wrap(makeDoubleArray(lc));
                sample[1] = DoubleBuffer.wrap(makeDoubleArray(rc));
                break;
        }
    }

    private int getBufferType(Buffer b){
        if(b instanceof ByteBuffer) return TYPE_BYTE;
        if(b instanceof ShortBuffer) return TYPE_SHORT;
        if(b instanceof IntBuffer) return TYPE_INT;
        if(b instanceof FloatBuffer) return TYPE_FLOAT;
        if(b instanceof DoubleBuffer) return TYPE_DOUBLE;
        return TYPE_ETC;
    }

    /**
     * Reads by absolute index from 0 up to capacity, so the whole backing storage is copied
     * regardless of position and limit, and the source position is not moved. The other make*Array
     * methods work the same way.
     */
    private byte[] makeByteArray(Buffer b){
        byte[] ret = new byte[b.capacity()];
        for(int t=0; t < b.capacity(); t++){
            ret[t] = ((ByteBuffer)b).get(t);
        }
        return ret;
    }
    private short[] makeShortArray(Buffer b){
        short[] ret = new short[b.capacity()];
        for(int t=0; t < b.capacity(); t++){
            ret[t] = ((ShortBuffer)b).get(t);
        }
        return ret;
    }
    private int[] makeIntArray(Buffer b){
        int[] ret = new int[b.capacity()];
        for(int t=0; t < b.capacity(); t++){
            ret[t] = ((IntBuffer)b).get(t);
        }
        return ret;
    }
    private float[] makeFloatArray(Buffer b){
        float[] ret = new float[b.capacity()];
        for(int t=0; t < b.capacity(); t++){
            ret[t] = ((FloatBuffer)b).get(t);
        }
        return ret;
    }
    private double[] makeDoubleArray(Buffer b){
        double[] ret = new double[b.capacity()];
        for(int t=0; t < b.capacity(); t++){
            ret[t] = ((DoubleBuffer)b).get(t);
        }
        return ret;
    }
}
