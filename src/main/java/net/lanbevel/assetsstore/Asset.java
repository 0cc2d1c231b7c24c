package net.lanbevel.assetsstore;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One asset file. Equal values give equal hash codes (Objects.hash over the four fields in this
 * order), so a list of assets names the same bulk here and in the assets service.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Asset {

  private String name;
  private String location;
  private String hash;
  private String downloadUrl;

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Asset)) {
      return false;
    }
    Asset asset = (Asset) other;
    return Objects.equals(name, asset.name) && Objects.equals(location, asset.location)
        && Objects.equals(hash, asset.hash) && Objects.equals(downloadUrl, asset.downloadUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, location, hash, downloadUrl);
  }
}
