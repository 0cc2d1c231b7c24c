/*
 * Holds the file helpers the installer shares: a streamed SHA-1 of a file as hex, whole-file UTF-8
 * reads and writes, and removal of a folder tree. It keeps no state. The hash and the delete
 * handle their own errors, the hash by returning an empty string and the delete by printing a
 * stack trace, while read and write pass IOException on.
 */
package net.lanbevel.application.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtils {

  /**
   * The file's SHA-1 in lower-case hex; an empty string when the file cannot be read.
   */
  public String getSha1Digest(File file) {
    try (InputStream inputStream = Files.newInputStream(file.toPath())) {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] buffer = new byte[8192];
      int read;
      while ((read = inputStream.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest()) {
        // %02x keeps each byte's leading zero, so the 20 digest bytes always give 40 characters.
        hex.append(String.format("%02x", value));
      }
      return hex.toString();
    } catch (IOException | NoSuchAlgorithmException exception) {
      return "";
    }
  }

  public String readFile(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  public void writeToFile(File file, String content) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  public void deleteDirectory(Path directory) {
    try (Stream<Path> paths = Files.walk(directory)) {
      // Reverse order lists children before their folder, so each folder is already empty when its
      // turn comes.
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }
}
