/*
 * Tracks a selection of data-stream items as a byte mask. Bits chosen through setBit build up in a
 * BitSet, and its byte form is copied into the mask array. setMask and setMaskLength must come
 * first, because the copy goes into that array and stops at maskLength bytes. clearMask resets
 * both so a new selection can start.
 */
package com.ralbevex.diag.entity;

import com.prilelor.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

public class StreamSelectData implements Serializable{
	/**
	 * Gates every log call in this class; it starts true.
	 */
	private static  boolean C = true;
	private ArrayList<DataItem> items = new ArrayList<DataItem>();
	private int bitCountValue = 0;
	private int bitCount = 0;
	private byte[] mask = null;
	private BitSet bits = new BitSet();
	private int maskLength = 0;
	public ArrayList<DataItem> getItems() {
		return items;
	}
	public void setBitCountValue(int bitCountValue) {
		this.bitCountValue = bitCountValue;
	}
	public void setItems(ArrayList<DataItem> items) {
		this.items = items;
	}
	public void setMask(byte[] mask) {
		this.mask = mask;
	}
	public int getBitCountValue() {
		return bitCountValue;
	}
	/**
	 * Copies min(bs.length, maskLength) bytes to the front of mask. With maskLength 4, a 6-byte
	 * input copies 4 bytes and logs, and a 2-byte input overwrites only mask[0] and mask[1].
	 * Without a mask, nothing is copied.
	 */
	public void loadMask(byte[] bs) {
		int arrLen;
		arrLen = bs.length;
		if (arrLen > maskLength) {
			if (C) {
				Logger.log("SptStreamSelectDataClass", "arrLen>this.iMaskByteNumber");
			}
			arrLen = maskLength;
		}

		if (mask != null) {
			for (int i = 0; i < arrLen; i++) {
				mask[i] = bs[i];
			}
		} else {
			if (C) {
				Logger.log("SptStreamSelectDataClass", "pStreamSelectMask = null");
			}
		}
	}
	public void setBitCount(int bitCount) {
		this.bitCount = bitCount;
	}
	public int getBitCount() {
		return bitCount;
	}
	/**
	 * Each call converts the whole BitSet again, so earlier bits are written back along with the
	 * new one.
	 */
	public void setBit(int index) {
		bits.set(index, true);
		loadMask(ByteCodec.bitSetToBytes(bits));
	}
	public void setMaskLength(int maskLength) {
		this.maskLength = maskLength;
	}
	/**
	 * Returns the stored array itself, so writes by the caller change this object's mask; a null
	 * mask is only logged.
	 */
	public byte[] getMask() {
		if (mask == null) {
			if (C)
				Logger.log("SptStreamSelectDataClass", "pStreamSelectMask = null");
		}
		return mask;
	}
	public int getMaskLength() {
		return maskLength;
	}
	/**
	 * Zeroes just the first maskLength bytes, then empties the BitSet so the next setBit does not
	 * restore old bits.
	 */
	public void clearMask() {
		if (maskLength > 0 && mask != null) {
			for (int i = 0; i < maskLength; i++) {
				mask[i] = 0;
			}
		}
		bits.clear();
	}
}
