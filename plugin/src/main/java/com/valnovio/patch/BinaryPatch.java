/*
 * Creates and applies a byte-wise additive patch. The patch starts with two big-endian ints, the
 * original length and the modified length. After that comes one byte per modified byte: the
 * modified byte minus the original byte, where the original is read cyclically.
 */
package com.valnovio.patch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

public class BinaryPatch {
  /**
   * Reads both jars and writes the patch that turns in into out.
   */
  public static void createPatch(Path in, Path out, Path patch) throws IOException {
    Files.write(patch, createPatch(Files.readAllBytes(in), Files.readAllBytes(out)));
  }

  /**
   * For example, in = {10, 20} and out = {15, 20, 7} give the header 2 then 3, then the bytes 5,
   * 0, -3, because index 2 wraps to in[0] and 7 - 10 = -3. An empty in makes the modulo divide by
   * zero.
   */
  static byte[] createPatch(byte in[], byte out[]) throws IOException {
    int originalSize = in.length;
    int modifiedSize = out.length;

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    buf.write(ByteBuffer.allocate(4).putInt(originalSize).array());
    buf.write(ByteBuffer.allocate(4).putInt(modifiedSize).array());
    byte[] newBytes = new byte[modifiedSize];
    for (int i = 0; i < modifiedSize; i++) {
      byte original = in[i%originalSize];
      byte modified = out[i];
      byte finished = (byte)(modified-original);

      newBytes[i] = finished;
    }
    buf.write(newBytes);
    return buf.toByteArray();
  }

  /**
   * This reverses createPatch by adding each stored difference back with the same cyclic index, so
   * 10+5, 20+0 and 10-3 rebuild {15, 20, 7}. The output length comes from the delta bytes that are
   * actually present.
   */
  static byte[] applyPatch(byte[] in, byte[] patch) throws IOException {
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(patch);
    int originalSize = ByteBuffer.allocate(4).put(byteArrayInputStream.readNBytes(4)).rewind().getInt();
    int modifiedSize = ByteBuffer.allocate(4).put(byteArrayInputStream.readNBytes(4)).rewind().getInt();
    byte[] patchFileBytes = byteArrayInputStream.readNBytes(modifiedSize);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    for (int i = 0; i < patchFileBytes.length; i++) {
      out.write((byte)(in[i%originalSize] + patchFileBytes[i]));
    }
    return out.toByteArray();
  }
}
