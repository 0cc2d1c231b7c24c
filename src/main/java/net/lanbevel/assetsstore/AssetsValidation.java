/*
 * Compares local and server asset lists: one pass finds local assets whose server entry at the
 * same location has another hash, the other finds server assets with no local match.
 */
package net.lanbevel.assetsstore;

import java.util.ArrayList;
import java.util.List;

public final class AssetsValidation {

  public List<Asset> findInvalidAssets(List<Asset> localAssets, List<Asset> assetsOnServer) {
    List<Asset> updatingAssets = new ArrayList<>();

    for (Asset asset : localAssets) {
      for (Asset onServerAsset : assetsOnServer) {
        // Location is compared ignoring case here but case-sensitively in findNonExistingAssets,
        // so local "A/b.png" against server "a/b.png" is matched here yet reported missing there.
        if (onServerAsset.getLocation().equalsIgnoreCase(asset.getLocation())) {
          if (!onServerAsset.getHash().equalsIgnoreCase(asset.getHash())) {
            updatingAssets.add(asset);
            // Stops at the first differing entry, so each local asset is added at most once.
            break;
          }
        }
      }
    }
    return updatingAssets;
  }

  public List<Asset> findNonExistingAssets(List<Asset> localAssets, List<Asset> assetsOnServer) {
    List<Asset> nonExistingAssets = new ArrayList<>();

    for (Asset asset : assetsOnServer) {
      if (localAssets.stream().noneMatch(
              localAsset -> localAsset.getName().equals(asset.getName())
                      && localAsset.getLocation().equals(asset.getLocation()))) {

        nonExistingAssets.add(asset);
      }
    }

    return nonExistingAssets;
  }

  public static AssetsValidation create() {
    return new AssetsValidation();
  }
}
