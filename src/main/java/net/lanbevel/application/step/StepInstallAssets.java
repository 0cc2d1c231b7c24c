/*
 * Brings the local resources folder under the Minecraft directory in line with the asset list the
 * server publishes for the first version to install. run chooses the path. With no folder, it
 * fetches and unzips the whole archive. Otherwise it compares local and server lists by location
 * and hash and deletes local files the server no longer lists. It then fetches changed or missing
 * files, either as the whole archive when there are more than 400 or as a server-built tar bundle.
 * The two watcher fields hold the progress trackers of the latest download and extraction and are
 * replaced each time.
 */
package net.lanbevel.application.step;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.api.HttpResponse;
import net.lanbevel.application.data.GetAssetsRequest;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.util.Log;
import net.lanbevel.application.watcher.FileDownloadWatcher;
import net.lanbevel.application.watcher.FileUnpackWatcher;
import net.lanbevel.assetsstore.Asset;
import net.lanbevel.assetsstore.AssetsFactory;
import net.lanbevel.protocol.mod.ModProperty;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class StepInstallAssets extends ApplicationStep {

  /**
   * Progress tracker for the extraction in progress; untar and unzipFolder each assign a new one.
   */
  private FileUnpackWatcher watcher;
  /**
   * Tracker returned by the latest download; unzipFolder hands it to the unpack watcher, so a
   * download must set it before unzipping.
   */
  private FileDownloadWatcher downloadWatcher;

  public StepInstallAssets(
      ModApplication modApplication,
      ApplicationContext applicationContext,
      int startPercentage,
      int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  @Override
  public boolean run() throws Exception {
    ModSession.step("Installing Assets...");
    setStatus("Installing Assets...", startPercentage);
    setState("This task can take a while...");

    // Only the first version to install drives asset installation; its version string selects the
    // server asset list and the archive.
    Version version = applicationContext.getVersionsToInstall()[0];
    String buildVersion = version.getVersion();

    File assetsDirectory =
        new File(applicationContext.getMinecraftDirectory(), "LanbeVel/resources");

    // With no folder there is nothing to compare, so the full archive is downloaded and unpacked
    // and the step ends here.
    if (Files.notExists(assetsDirectory.toPath())) {
      ModSession.step("Downloading All Assets...");
      download(buildVersion);
      Log.info("Download all assets");

      setStatus(null, endPercentage);
      ModSession.step("Finished installation of all assets");
      return true;
    }

    List<Asset> actualAssets =
        AssetsFactory.create(assetsDirectory.toPath()).listAssets();
    // Local locations may contain backslashes; converting them to forward slashes lets them match
    // server locations, which get the same treatment below.
    for (Asset actualAsset : actualAssets) {
      actualAsset.setLocation(actualAsset.getLocation().replace("\\", "/"));
    }
    Log.info("Loaded: " + actualAssets.size() + " file stored assets...");

    List<Asset> serverAssets = listAssets(buildVersion);
    Log.info("Found: " + serverAssets.size() + " server assets...");
    for (Asset serverAsset : serverAssets) {
      serverAsset.setLocation(serverAsset.getLocation().replace("\\", "/"));
    }

    setState("Checking invalid assets...");
    List<Asset> invalidAssets = findInvalidAssets(actualAssets, serverAssets);

    setState("Checking non existing assets...");
    List<Asset> nonExistingAssets =
        findNonExistingAssets(actualAssets, serverAssets);

    setState("Checking unused assets...");
    List<Asset> unusedAssets = findUnusedAssets(actualAssets, serverAssets);

    // Unused assets are local files whose location the server list lacks; download with onlyDelete
    // set to true only deletes each file and fetches nothing.
    for (Asset unusedAsset : unusedAssets) {
      setState("Delete unused assets...");
      Log.info("Delete unused addon: " + unusedAsset.getLocation());
      download(unusedAsset, buildVersion, true);
    }

    // Counts the files to fetch. Example: 300 invalid plus 150 missing gives 450, which exceeds
    // 400, so the whole folder is replaced from the archive; 250 plus 100 gives 350 and goes on to
    // the bulk request.
    int total = nonExistingAssets.size() + invalidAssets.size();

    // With many changed files the complete archive is fetched instead of single assets
    if(total > 400) {
      setState("Downloading the Assets ZIP Directory...");
      Log.info("Downloading Assets ZIP Directory...");
      download(buildVersion);
      setStatus(null, endPercentage);
      ModSession.step("Finished installation of all assets");
      setState("");
      return true;
    }


    ModSession.step("Invalid Assets:  " + invalidAssets.size() + " |  Unused Assets: " + unusedAssets.size() + " Not existing: " + nonExistingAssets.size());

    // Deletions alone need no download, so the step finishes early when nothing is changed or
    // missing.
    if(invalidAssets.size() == 0 && nonExistingAssets.size() == 0) {
      setStatus(null, endPercentage);
      ModSession.step("Finished installation of all assets");
      setState("");
      return true;
    }


    Log.info("Create Assets Bulk from Server...");
    Log.info("Downloading the assets...");

    // Changed and missing server entries are merged into one list; its order affects the hash code
    // createBulked uses to name the bundle.
    createBulked(Stream.concat(invalidAssets.stream(), nonExistingAssets.stream()).collect(Collectors.toList()), buildVersion);

    setStatus(null, endPercentage);
    ModSession.step("Finished installation of all assets");
    setState("");
    return true;
  }

  /**
   * Returns the server's entry, carrying the server hash and download URL, for each local asset
   * whose location matches a server location ignoring case but whose hash differs; the inner loop
   * stops at the first such mismatch. Costs local count times server count comparisons.
   */
  public List<Asset> findInvalidAssets(List<Asset> localAssets, List<Asset> assetsOnServer) {
    List<Asset> updatingAssets = new ArrayList<>();

    for (Asset asset : localAssets) {
      for (Asset onServerAsset : assetsOnServer) {
        if (onServerAsset.getLocation().equalsIgnoreCase(asset.getLocation())) {
          if (!onServerAsset.getHash().equalsIgnoreCase(asset.getHash())) {
            updatingAssets.add(onServerAsset);
            break;
          }
        }
      }
    }

    return updatingAssets;
  }

  /**
   * Returns local assets whose location matches no server location, ignoring case; these are the
   * files run deletes. The loop variable localAsset walks the server list here.
   */
  public List<Asset> findUnusedAssets(List<Asset> localAssets, List<Asset> assetsOnServer) {
    List<Asset> nonExistingAssets = new ArrayList<>();

    for (Asset asset : localAssets) {
      boolean exist = false;
      for (Asset localAsset : assetsOnServer) {
        if (asset.getLocation().equalsIgnoreCase(localAsset.getLocation())) {
          exist = true;
        }
      }

      if (!exist) {
        nonExistingAssets.add(asset);
      }
    }


    return nonExistingAssets;
  }

  /**
   * Mirror of findUnusedAssets: returns server assets whose location matches no local location,
   * ignoring case, which are the files to fetch.
   */
  public List<Asset> findNonExistingAssets(List<Asset> localAssets,
      List<Asset> assetsOnServer) {
    List<Asset> nonExistingAssets = new ArrayList<>();

    for (Asset asset : assetsOnServer) {
      boolean exist = false;
      for (Asset localAsset : localAssets) {
        if (asset.getLocation().equalsIgnoreCase(localAsset.getLocation())) {
          exist = true;
        }
      }

      if(!exist) {
        nonExistingAssets.add(asset);
      }
    }

    return nonExistingAssets;
  }

  /**
   * With onlyDelete set, removes the asset's file under the resources folder and returns; a failed
   * delete is printed and ignored. Otherwise it falls back to the full archive if the folder is
   * gone, creates parent directories, and downloads the single asset from its own URL, skipping
   * assets that have none.
   */
  private void download(Asset asset, String buildVersion, boolean onlyDelete) {
    if (onlyDelete) {
      String location = asset.getLocation().replace("\\", "/");

      Path assetsPath = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/resources/" + location).toPath();

      try {
        Files.deleteIfExists(assetsPath);

      } catch (IOException e) {
        e.printStackTrace();
      }

      return;
    }


    File assetsDirectory = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/resources");

    if (!assetsDirectory.exists()) {
      download(buildVersion);
      return;
    }


    String location = asset.getLocation().replace("\\", "/");

    Path assetsPath = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/resources/" + location).toPath();

    if (Files.notExists(assetsPath.getParent())) {
      try {
        Files.createDirectories(assetsPath.getParent());

      } catch (IOException e) {
        e.printStackTrace();
      }
    }


    if (asset.getDownloadUrl() == null) {
      Log.info("The download url is null for asset: " + asset.getLocation());
      return;
    }

    String downloadUrl = asset.getDownloadUrl();

    try {
      httpUtils.download(downloadUrl, assetsPath.toFile(), ModProperty.newBuilder().build());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces the whole resources folder: deletes it, recreates it empty, removes any stale
   * archive, downloads the archive for the build version with a progress watcher, then unpacks it.
   * Any IOException aborts the application with a retry hint; the archive file is deleted
   * afterwards in either case.
   */
  public void download(String buildVersion) {
    File assetsDirectory =
        new File(applicationContext.getMinecraftDirectory(), "LanbeVel/resources");
    File assetsZipFile = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/resources.zip");

    try {

      if (assetsDirectory.exists()) {
        fileUtils.deleteDirectory(assetsDirectory.toPath());
      }

      Path path = assetsDirectory.toPath();
      if (Files.notExists(path)) {
        Files.createDirectories(path);
      }

      if(assetsZipFile.exists()) {
        assetsZipFile.delete();
      }

      downloadWatcher = httpUtils.downloadWithWatcher("https://api.assets-service.example/api/v1/assets/download?buildVersion=" + buildVersion, assetsZipFile, ModProperty.newBuilder().build());
      // The download call has returned here, so its tracker is stopped before unpacking;
      // unzipFolder still links it to the unpack tracker.
      downloadWatcher.interrupt();

      setState("");
      Log.info("Unzipping All Assets...");

      setState("Unzipping the Assets Folder...");
      unzipFolder(assetsZipFile.toPath(), assetsDirectory.toPath());
    } catch (IOException e) {
      e.printStackTrace();
      modApplication.abortApplication("Could not install the assets: " + e.getMessage() + ". Try again in a few minutes.");
    }

    assetsZipFile.delete();
  }


  public static final MediaType JSON_MEDIA_TYPE =
      MediaType.parse("application/json; charset=utf-8");
  
  /**
   * Asset list endpoint; listAssets fills the %s with the build version.
   */
  private static final String API_URL = "https://api.assets-service.example/api/v1/assets/list?buildVersion=%s";

  /**
   * Asks the server to build a bundle of the given assets, downloads it as a tar into the temp
   * folder and unpacks it over the resources folder. An empty list returns before any request is
   * made.
   */
  private void createBulked(List<Asset> assets, String buildVersion) {
    setState("Make assets bulk request...");
    Log.info("Bulked assets request");
    if(assets.isEmpty()) {
      return;
    }

    // In OkHttp the call timeout bounds the entire call, connecting included, so the call ends
    // after 20 seconds even though connecting alone is allowed 120.
    OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(120, TimeUnit.SECONDS).build();
    Request request = new Request.Builder()
        .url("https://server1.assets-service.example:8051/api/v1/assets/bulked/create?buildVersion=" + buildVersion)
        .post(RequestBody.create(JSON_MEDIA_TYPE,
            gson.toJson(GetAssetsRequest.builder().assets(assets).build())))
        .build();

    try (Response response = okHttpClient.newCall(request).execute()) {
      int code = response.code();
      Log.info("Response-Code: " + code);

      // Only a 200 is logged as success; other codes or a failed request are just logged, and the
      // bundle download below is still attempted.
      if(response.code() == 200) {
        Log.info("Successfully created bulked asset");
      }
    } catch (IOException e) {
      e.printStackTrace();
      Log.info(e.getMessage());
    }


    // List.hashCode is computed from each asset's hash code in order; the value names the temp tar
    // and is sent as the hashCode parameter that picks the bundle to download.
    int hashCode = assets.hashCode();
    File bulkedTarFile =
        new File(applicationContext.getMinecraftDirectory(), "LanbeVel/temp/" + hashCode + ".tar");
    if(!bulkedTarFile.getParentFile().exists()) {
      bulkedTarFile.getParentFile().mkdirs();
    }

    // An older tar with the same name is removed so the download starts from an empty file.
    if(bulkedTarFile.exists()) {
      bulkedTarFile.delete();
    }

    setState("Download Assets from server...");
    Log.info("Download bulked assets zip file...");
    try {
      downloadWatcher = httpUtils.downloadWithWatcher("https://server1.assets-service.example:8051/api/v1/assets/bulked/download?hashCode=" + hashCode, bulkedTarFile,
          ModProperty.newBuilder().build());
    } catch (IOException e) {
      e.printStackTrace();
      // A failed download aborts and returns, so untar never runs on a missing tar.
      modApplication.abortApplication("Could not download the assets: " + e.getMessage() + ". Try again in a few minutes.");
      return;
    }
    downloadWatcher.interrupt();

    setState("Untar the assets...");
    Log.info("Unzipping bulked assets zip file...");
    untar(bulkedTarFile.getAbsolutePath(), new File(applicationContext.getMinecraftDirectory(), "LanbeVel/resources").getAbsolutePath());
  }

  /**
   * Extracts each tar entry into path, reporting progress through a new unpack watcher sized by a
   * first pass over the archive. An entry whose normalized path falls outside the target raises an
   * IOException; that and any other failure are logged and abort the application.
   */
  public void untar(String tarFile, String path) {
    int totalFiles = collectRegularAmount(tarFile);
    int index = 1;

    watcher = new FileUnpackWatcher();
    watcher.setTotalSize(totalFiles);
    watcher.setCurrent(index);
    watcher.begin();

    try {
      Path basePath = new File(path).toPath().normalize();
      TarInputStream tis = new TarInputStream(new BufferedInputStream(new FileInputStream(tarFile)));
      TarEntry entry;

      while ((entry = tis.getNextEntry()) != null) {
        byte data[] = new byte[4096];

        watcher.setCurrent(index);
        setState(index + "/" + totalFiles + " Files unzipped");

        // Normalizing after resolving collapses segments such as "..", so an entry named "../x"
        // lands outside basePath and is rejected by the check below.
        Path entryPath = basePath.resolve(entry.getName()).normalize();
        if (!entryPath.startsWith(basePath)) {
          throw new IOException("Bad tar entry: " + entry.getName());
        }

        File file = entryPath.toFile();

        if (entry.isDirectory()) {
          Files.createDirectories(file.toPath());
          index++;
          continue;
        }

        if (Files.notExists(file.toPath().getParent())) {
          Files.createDirectories(file.toPath().getParent());
        }

        if (Files.notExists(file.toPath())) {
          Files.createFile(file.toPath());
        }

        FileOutputStream fos = new  FileOutputStream(file);
        BufferedOutputStream dest = new BufferedOutputStream(fos);
        int count;

        // TarInputStream.read returns -1 at the end of the current entry, so this loop copies just
        // one file's bytes.
        while ((count = tis.read(data)) != -1) {
          dest.write(data, 0, count);
        }

        dest.flush();
        dest.close();

        index++;
      }

      tis.close();
      watcher.end();
    } catch (Exception e) {
      Log.info(e.getMessage());
      e.printStackTrace();
      modApplication.abortApplication("Could not unpack the assets: " + e.getMessage() + ". Try again in a few minutes.");
    }

    setState("");
  }


  /**
   * Fetches the server asset list for a build version and parses the JSON array into Asset
   * objects; Arrays.asList backs the result with that array, so the list has a fixed size.
   */
  public List<Asset> listAssets(String buildVersion) {
    HttpResponse httpResponse = httpUtils.makeRequest(String.format(API_URL, buildVersion));

    String value = httpResponse.getResponse();

    return Arrays.asList(
        gson.fromJson(value, Asset[].class));
  }

  /**
   * First pass for untar: counts every entry, directories included, by walking the archive once; a
   * missing file yields 0, and a read error returns the count reached so far.
   */
  private int collectRegularAmount(String tarFile) {
    int count = 0;
    TarInputStream tis = null;

    try {
      tis = new TarInputStream(new BufferedInputStream(new FileInputStream(tarFile)));

    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return count;
    }

    try {
      while (tis.getNextEntry() != null) { count++; }
      tis.close();

    } catch (IOException exception) {
      exception.printStackTrace();
    }

    return count;
  }

  /**
   * Counts only non-directory entries; the result is the total that unzipFolder shows as progress.
   */
  private static int countRegularFiles(ZipFile zipFile) {
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    int numRegularFiles = 0;
    while (entries.hasMoreElements()) {
      if (!entries.nextElement().isDirectory()) {
        numRegularFiles++;
      }
    }

    return numRegularFiles;
  }

  /**
   * Unpacks the zip into target after counting its files for progress, and links the unpack
   * watcher to the latest download watcher. Each entry path goes through zipSlipProtect, files
   * overwrite existing ones, and the zip is deleted once all entries are written.
   */
  public void unzipFolder(Path source, Path target) throws IOException {
    int total;
    try (ZipFile zipFile = new ZipFile(source.toFile())) {
      total = countRegularFiles(zipFile);
    }

    int index = 1;

    watcher = new FileUnpackWatcher();
    watcher.setDownloadWatcher(downloadWatcher);
    watcher.setTotalSize(total);
    watcher.setCurrent(index);
    watcher.begin();

    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source.toFile()))) {

      ZipEntry zipEntry = zis.getNextEntry();

      while (zipEntry != null) {
        index++;
        setState(index + "/" + total + " Files unzipped");
        watcher.setCurrent(index);

        boolean isDirectory = false;
        if (zipEntry.isDirectory()) {
          isDirectory = true;
        }

        Path newPath = zipSlipProtect(zipEntry, target);

        if (isDirectory) {
          Files.createDirectories(newPath);
        } else {
          if (newPath.getParent() != null) {
            if (Files.notExists(newPath.getParent())) {
              Files.createDirectories(newPath.getParent());
            }
          }

          // Copies the current entry's bytes from the stream, replacing any file already at that
          // path.
          Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
        }

        zipEntry = zis.getNextEntry();
      }
      zis.closeEntry();
    }

    Files.deleteIfExists(source);

    setState("");
    watcher.end();
  }

  /**
   * Resolves the entry name against targetDir and normalizes it. If the result no longer starts
   * with targetDir, as with a name like "../../a.txt", the entry is rejected with an IOException;
   * otherwise the normalized path is returned.
   */
  public static Path zipSlipProtect(ZipEntry zipEntry, Path targetDir)
      throws IOException {

    Path targetDirResolved = targetDir.resolve(zipEntry.getName());

    Path normalizePath = targetDirResolved.normalize();
    if (!normalizePath.startsWith(targetDir)) {
      throw new IOException("Bad zip entry: " + zipEntry.getName());
    }

    return normalizePath;
  }
}
