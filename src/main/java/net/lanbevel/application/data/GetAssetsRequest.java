/*
 * Mutable Lombok data holder for a list of assets, built with the builder or either constructor.
 */
package net.lanbevel.application.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.lanbevel.assetsstore.Asset;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class GetAssetsRequest {

  private List<Asset> assets;
}
