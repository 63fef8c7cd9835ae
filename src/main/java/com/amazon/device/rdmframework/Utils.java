/*
 * Formats byte arrays as upper-case two-digit hex values separated by single spaces, and returns
 * null for a null array.
 */
package com.amazon.device.rdmframework;

public class Utils {

  public static String toString(byte[] bytes) {
    if (null == bytes) {
      return null;
    } else {
      String result = "";
      for (int i = 0; i < bytes.length; i++) {
        if (i > 0) result += " ";
        // For example, {0x0A, (byte) 0xFF} gives "0A FF", because %02X prints a negative Byte in
        // its unsigned form.
        result += String.format("%02X", bytes[i]);
      }
      return result;
    }
  }

  public static String toString(byte[] bytes, int bytesToPrint) {
    if (null == bytes) {
      return null;
    } else {
      StringBuffer buff = new StringBuffer(3 * bytesToPrint);
      // Stops at the shorter limit, so bytesToPrint 2 on {1, 2, 3} gives "01 02".
      for (int i = 0; i < bytes.length && i < bytesToPrint; i++) {
        if (i > 0) buff.append(" ");
        buff.append(String.format("%02X", bytes[i]));
      }
      return buff.toString();
    }
  }
}
