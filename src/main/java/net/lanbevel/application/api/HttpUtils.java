/*
 * Offers helpers for downloading files, posting JSON and fetching response bodies, using both
 * OkHttp and HttpURLConnection. post and the ModProperty download variants first rewrite a fixed
 * plain-HTTP backend base to its HTTPS counterpart. The ModProperty variants and makeRequest send
 * an Authorization header of the form name:password along with a browser-style User-Agent.
 * makeRequest returns an HttpResponse that downloadFile can write to disk. Downloads whose
 * declared length is above 8,000,000 bytes are tracked by a FileDownloadWatcher.
 */
package net.lanbevel.application.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanbevel.application.data.ApplicationCredentials;
import net.lanbevel.application.watcher.FileDownloadWatcher;
import net.lanbevel.protocol.mod.ModProperty;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {

  public static HttpUtils create() {
    return new HttpUtils();
  }

  /**
   * Supplies the default username and password for the one-argument makeRequest. Each HttpUtils
   * instance creates its own.
   */
  private final ApplicationCredentials applicationCredentials = new ApplicationCredentials();

  /**
   * Plain OkHttp download with two-minute call, read and connect limits. It returns false on a
   * non-200 status or an IOException, and true once the body is written. The whole body is read
   * into memory first, and Files.write creates or truncates the destination.
   */
  public boolean download(String url, File destination) throws IOException {
    OkHttpClient okHttpClient =
        new OkHttpClient()
            .newBuilder()
            .callTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .connectTimeout(2, TimeUnit.MINUTES)
            .build();
    Request request = new Request.Builder().url(url).get().build();

    try (Response response = okHttpClient.newCall(request).execute()) {
      if(response.code() != 200) return false;
      ResponseBody body = response.body();
      Files.write(destination.toPath(), body.bytes());

    } catch (IOException exception) {
      exception.printStackTrace();
      return false;
    }

    return true;
  }

  public boolean post(String path, String payload) throws IOException {

    // Only URLs that start with the plain-HTTP backend base are rewritten to HTTPS; any other URL
    // passes through unchanged.
    path = path.replace("http://backend.modvendor.example:8051", "https://api.modvendor.example");


    URL url = new URL(path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // 120 seconds becomes 120000 ms; toIntExact guards the conversion for the int-typed setter.
    connection.setConnectTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setReadTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestMethod("POST");
    connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
    // setDoOutput has to be set before getOutputStream, which otherwise throws a
    // ProtocolException. The payload is sent as UTF-8 JSON.
    connection.setDoOutput(true);
    connection.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
    // Sends the buffered request body
    return connection.getResponseCode() / 100 == 2;
  }


  /**
   * Authenticated download streamed straight to disk. It returns true whenever no exception
   * escapes. An error status shows up as an IOException from getInputStream, not as false.
   */
  public boolean download(String url, File destination, ModProperty modProperty) throws IOException {
    FileDownloadWatcher downloadWatcher = new FileDownloadWatcher();

    url = url.replace("http://backend.modvendor.example:8051", "https://api.modvendor.example");


    //Create connection
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setReadTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Authorization", modProperty.name()+":"+ modProperty.password());
    connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");

    // getContentLength returns -1 when the server sends no length. That never passes the 8,000,000
    // threshold, so such downloads run without a watcher.
    InputStream inputStream = connection.getInputStream();
    int contentSize = connection.getContentLength();

    System.out.println(contentSize);

    // Only lengths above 8,000,000 start the watcher: a 9,000,000-byte file is watched, a
    // 5,000,000-byte one is not. The same test below makes sure end is called only after begin.
    if (contentSize>8000000) {
      downloadWatcher.setDest(destination);
      downloadWatcher.setContentLength(contentSize);
      downloadWatcher.begin();
    }

    // Closes the response stream even if the copy throws. REPLACE_EXISTING overwrites any file
    // already at the destination.
    try (InputStream in = inputStream) {
      Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    if (contentSize>8000000) downloadWatcher.end();

    return true;
  }


  /**
   * Same flow as the three-argument download, but returns the watcher. The watcher has dest and
   * length set only when the size was above 8,000,000. The copy finishes before returning, so
   * end() has already run on it.
   */
  public FileDownloadWatcher downloadWithWatcher(String url, File destination, ModProperty modProperty) throws IOException {
    FileDownloadWatcher downloadWatcher = new FileDownloadWatcher();
    url = url.replace("http://backend.modvendor.example:8051", "https://api.modvendor.example");


    //Create connection
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setReadTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setRequestProperty("Authorization", modProperty.name()+":"+ modProperty.password());
    connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");

    InputStream inputStream = connection.getInputStream();
    int contentSize = connection.getContentLength();

    System.out.println(contentSize);

    if (contentSize>8000000) {
      downloadWatcher.setDest(destination);
      downloadWatcher.setContentLength(contentSize);
      downloadWatcher.begin();
    }

    try (InputStream in = inputStream) {
      Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    if (contentSize>8000000) downloadWatcher.end();

    return downloadWatcher;
  }

  /**
   * Stores the declared length in the caller's AtomicInteger before copying, so another thread can
   * read it while the file grows. The stored value is -1 when the length is unknown.
   */
  public boolean download(String url, File destination, ModProperty modProperty, AtomicInteger contentLength) throws IOException {
    url = url.replace("http://backend.modvendor.example:8051", "https://api.modvendor.example");
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setReadTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setRequestProperty("Authorization", modProperty.name()+":"+ modProperty.password());
    connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");

    contentLength.set(connection.getContentLength());

    InputStream inputStream = connection.getInputStream();
    try (InputStream in = inputStream) {
      Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    return true;
  }

  /**
   * Writes a fetched response to destination and returns a code. A non-2xx status, including 0
   * from a failed makeRequest, is returned as is. 1 means an existing file could not be deleted, 2
   * means createNewFile reported the file already there, and 3 means the write failed. Otherwise
   * it returns 200, even for other 2xx statuses such as 204.
   */
  public int downloadFile(File destination, HttpResponse response) {
    if (response.getStatusCode() / 100 != 2) {
      System.err.println(
          "Couldn't download file \""
              + destination
              + "\". Status code "
              + response.getStatusCode());
      return response.getStatusCode();
    }
    int statusCode = 200;
    if (destination.exists()) {
      if (!destination.delete()) {
        return 1;
      }
    }
    // An IOException from createNewFile is only printed; the FileOutputStream below still tries to
    // create the file.
    try {
      if (!destination.createNewFile()) {
        return 2;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    try (OutputStream os = new FileOutputStream(destination)) {
      os.write(response.getResponseBytes());
    } catch (IOException e) {
      e.printStackTrace();
      return 3;
    }
    return statusCode;
  }

  public HttpResponse makeRequest(String url) {
    return makeRequest(
        url, applicationCredentials.getUsername(), applicationCredentials.getPassword());
  }

  /**
   * Sends a GET with a name:password Authorization header. Any failure, including an error status
   * that makes getInputStream throw, becomes status 0 with an empty body.
   */
  public HttpResponse makeRequest(String url, String username, String password) {
    HttpURLConnection connection = null;

    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
    } catch (IOException e) {
      e.printStackTrace();
      return new HttpResponse(0, new byte[0]);
    }
    connection.setConnectTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setReadTimeout(Math.toIntExact(TimeUnit.SECONDS.toMillis(120)));
    connection.setRequestProperty("Authorization", username + ":" + password);
    connection.setRequestProperty(
        "User-Agent",
        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
    try {
      InputStream inputStream = connection.getInputStream();

      // The status is read after the stream opens, and readAllBytes drains and closes the stream.
      return new HttpResponse(connection.getResponseCode(), readAllBytes(inputStream));
    } catch (IOException e) {
      return new HttpResponse(0, new byte[0]);
    }
  }

  /**
   * Copies the stream into memory in 4096-byte chunks (4 * 0x400) until read returns -1, then
   * always closes the input.
   */
  private byte[] readAllBytes(InputStream inputStream) throws IOException {
    final int bufLen = 4 * 0x400;
    byte[] buf = new byte[bufLen];
    int readLen;
    IOException exception = null;

    try {
      try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
        while ((readLen = inputStream.read(buf, 0, bufLen)) != -1)
          outputStream.write(buf, 0, readLen);

        return outputStream.toByteArray();
      }
    } catch (IOException e) {
      exception = e;
      throw e;
    } finally {
      // If reading failed, a failure while closing is attached as suppressed so the read error
      // propagates. After a successful read, a close failure is thrown directly.
      if (exception == null) inputStream.close();
      else
        try {
          inputStream.close();
        } catch (IOException e) {
          exception.addSuppressed(e);
        }
    }
  }

}
