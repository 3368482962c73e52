/*
 * Computes the MD5 of a file's contents as a lowercase hex string. It streams the file through a
 * MessageDigest in 8 KB chunks, then turns each digest byte into two hex characters.
 */
package cn.calsavia.android.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHashUtils {
  private FileHashUtils() {
  }

  public static String md5(File file) throws IOException {
    // Null, missing or non-regular files give "" rather than a hash. Any readable file, even an
    // empty one, gives 32 hex characters.
    if (file == null || !file.exists() || !file.isFile()) {
      return "";
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      try (FileInputStream fis = new FileInputStream(file)) {
        int read;
        while ((read = fis.read(buffer)) != -1) {
          digest.update(buffer, 0, read);
        }
      }
      return toHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      // The checked exception is rethrown unchecked so that md5 declares only IOException.
      throw new IllegalStateException("MD5 algorithm unavailable", e);
    }
  }

  private static String toHex(byte[] data) {
    if (data == null || data.length == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data) {
      // Masking with 0xFF maps a negative byte into 0–255, so -1 becomes "ff" rather than
      // "ffffffff". Single digits get a leading 0, so 0x0a becomes "0a".
      String hex = Integer.toHexString(b & 0xFF);
      if (hex.length() == 1) {
        sb.append('0');
      }
      sb.append(hex);
    }
    return TextUtils.isEmpty(sb) ? "" : sb.toString();
  }
}
