/*
 * Pairs a firmware byte buffer with its logical length and computes a CRC-32 over only that many
 * bytes.
 */
package com.amazon.device.rfcommdfulib;

import java.util.zip.CRC32;

public class FirmwareImage {

  private static final String TAG = FirmwareImage.class.getSimpleName();

  private byte[] mBuffer;
  private int mSize;

  public FirmwareImage(byte[] buffer, int size) {
    mBuffer = buffer;
    mSize = size;
  }

  public int getLength() {
    return mSize;
  }

  public byte[] getBuffer() {
    return mBuffer;
  }

  public int getCrc() {
    CRC32 checkSummer = new CRC32();
    checkSummer.update(mBuffer, 0, mSize);
    // Narrowing to int keeps the low 32 bits, so checksums of 2^31 or more come back negative.
    return (int) checkSummer.getValue();
  }
}
