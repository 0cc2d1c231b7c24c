/*
 * Removes mod version directories that the backend reports as unused. For each reported version it
 * looks for versions/LanbeVel-<Minecraft version>/ under the Minecraft directory and skips it when
 * absent. Otherwise it deletes the whole tree, and an IOException during deletion propagates out
 * of run. Progress is set to the start percentage first and to the end percentage once every entry
 * is handled.
 */
package net.lanbevel.application.step;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.api.UnusedVersion;
import net.lanbevel.application.api.UnusedVersionService;
import net.lanbevel.application.util.Log;

public class StepDeleteUnusedVersions extends ApplicationStep {

  public StepDeleteUnusedVersions(
      ModApplication modApplication,
      ApplicationContext applicationContext,
      int startPercentage,
      int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  @Override
  public boolean run() throws Exception {
    setStatus("Removing Old Versions...", startPercentage);
    List<UnusedVersion> unusedVersions = new UnusedVersionService().findUnusedVersions();
    for (UnusedVersion unusedVersion : unusedVersions) {

      File targetVersionDirectory = new File(
              applicationContext.getMinecraftDirectory(),
              "versions/" + "LanbeVel-" + unusedVersion.getMinecraftVersion() + "/");
      if(!targetVersionDirectory.exists())
        continue;
      Log.info("Remove old version: "+unusedVersion.getMinecraftVersion());
      modApplication.setStatus(
              "Removing the Old Version " + unusedVersion.getMinecraftVersion() + "...",
              getProgress());
      // Files are deleted as they are visited, and each directory only after its contents, so
      // every directory is already empty when Files.delete reaches it; for example, dir/a.txt goes
      // before dir itself.
      Files.walkFileTree(
              targetVersionDirectory.toPath(),
              new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                  Files.delete(dir);
                  return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                  Files.delete(file);
                  return FileVisitResult.CONTINUE;
                }
              });
    }

    setStatus("Old Versions deleted!", endPercentage);
    return true;
  }


}
