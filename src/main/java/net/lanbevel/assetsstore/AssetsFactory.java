/*
 * Turns every regular file below one folder into an Asset with its file name, its path relative to
 * that folder using '/' separators, its SHA-1 and no download URL; create only stores the folder,
 * and each listAssets call walks it again.
 */
package net.lanbevel.assetsstore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lanbevel.application.api.FileUtils;

/**
 * Lists the files below an assets folder as Assets: file name, location relative to the folder
 * with '/' separators, and SHA-1.
 */
public final class AssetsFactory {

  private final Path directory;
  private final FileUtils fileUtils = new FileUtils();

  private AssetsFactory(Path directory) {
    this.directory = directory;
  }

  public static AssetsFactory create(Path directory) {
    return new AssetsFactory(directory);
  }

  public List<Asset> listAssets() throws IOException {
    try (Stream<Path> paths = Files.walk(directory)) {
      // An unreadable file is still listed, with the empty hash that getSha1Digest returns.
      return paths.filter(Files::isRegularFile)
          .map(path -> new Asset(
              path.getFileName().toString(),
              directory.relativize(path).toString().replace('\\', '/'),
              fileUtils.getSha1Digest(path.toFile()),
              null))
          .collect(Collectors.toList());
    }
  }
}
