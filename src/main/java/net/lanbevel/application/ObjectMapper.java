/*
 * Asynchronous HTTP client: each public method queues a blocking OkHttp call on a shared 16-thread
 * pool and returns a CompletableFuture that the call completes. Every request carries the
 * instance's API key as its Authorization header. JSON is read and written with one static Gson
 * that turns numeric timestamps into Timestamp. Non-200 replies give null or an empty Optional.
 * I/O or JSON-parse failures complete the future exceptionally, and the worker's later normal
 * completion is then ignored.
 */
package net.lanbevel.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends authorized HTTP requests and maps the JSON responses with a custom GSON instance.
 *
 */
public final class ObjectMapper {

  private final String apiKey;

  private static final int DEFAULT_THREAD_SIZE = 16;

  /**
   * Shared by all instances. Its threads are non-daemon, so once started they can keep the JVM
   * alive until System.exit.
   */
  private static final Executor EXECUTOR = Executors.newFixedThreadPool(DEFAULT_THREAD_SIZE);

  public ObjectMapper(String apiKey) {
    this.apiKey = apiKey;
  }

  public <T> CompletableFuture<T> post(String endpoint, Class<T> clazz) {
    final CompletableFuture<T> future = new CompletableFuture<>();

    // On IOException, or a body that is no JSON of that class, the future is first completed
    // exceptionally. The later complete(null) then has no effect, because a future completes only
    // once.
    EXECUTOR.execute(() -> future.complete(postBlocking(endpoint, clazz, future)));

    return future;
  }

  /**
   * Resolves to empty on a non-200 status or an empty body, and otherwise to the parsed object.
   */
  public <T> CompletableFuture<Optional<T>> get(String endpoint, Class<T> clazz) {
    final CompletableFuture<Optional<T>> future = new CompletableFuture<>();

    EXECUTOR.execute(() -> future.complete(getBlocking(endpoint, clazz, future)));

    return future;
  }

  /**
   * Only reading is customised: a Timestamp comes from a JSON number of milliseconds, e.g. 1500
   * gives a Timestamp 1.5 seconds after the epoch.
   */
  private static final Gson GSON = new GsonBuilder()
      .setPrettyPrinting()
      .disableHtmlEscaping()
      .serializeNulls()
      .registerTypeAdapter(Timestamp.class, (JsonDeserializer<Timestamp>)
          (json, typeOfT, context) -> new Timestamp(json.getAsJsonPrimitive().getAsLong()))
      .create();

  private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();

  private static final int OK_CODE = 200;

  /**
   * Sends an empty POST body with no media type. On a non-200 status it returns null, so the
   * future completes with null rather than failing.
   */
  private <T> T postBlocking(String endpoint, Class<T> clazz, CompletableFuture<T> future) {
    Request request = new Request.Builder()
        .post(RequestBody.create(null, new byte[0]))
        .url(endpoint)
        .addHeader("Authorization", this.apiKey)
        .build();

    try (Response response = OK_HTTP_CLIENT.newCall(request).execute()) {
      if (response.code() != OK_CODE) {
        return null;
      }

      final String responseJsonRaw = response.body().string();

      return GSON.fromJson(responseJsonRaw, clazz);
    } catch (IOException | JsonParseException exception) {
      future.completeExceptionally(exception);
    }
    return null;
  }

  private <T> Optional<T> getBlocking(String endpoint, Class<T> clazz, CompletableFuture<Optional<T>> future) {
    final Request request = new Request.Builder()
        .get()
        .url(endpoint)
        .addHeader("Authorization", this.apiKey)
        .build();

    try (Response response = OK_HTTP_CLIENT.newCall(request).execute()) {
      if (response.code() != OK_CODE) {
        return Optional.empty();
      }

      final String responseJsonRaw = response.body().string();
      // An empty 200 body becomes empty before Gson ever sees it.
      if (responseJsonRaw.isEmpty()) {
        return Optional.empty();
      }

      // ofNullable is needed because Gson returns null for a body such as the literal null.
      return Optional.ofNullable(GSON.fromJson(responseJsonRaw, clazz));
    } catch (IOException | JsonParseException exception) {
      future.completeExceptionally(exception);
    }
    return Optional.empty();
  }
 
  private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json");

 
  /**
   * Completes with null as soon as any reply arrives, whatever its status. The response is closed
   * here because its body is never read.
   */
  public <R> CompletableFuture<Void> postWithoutResponse(String url, R requestBody) {
    CompletableFuture<Void> future = new CompletableFuture<>();

    EXECUTOR.execute(() -> {
      try {
        Response response = executeRequestAndGetResponse(url, requestBody, future);
        if (response != null) {
          response.close();
        }
        // After an IOException the future is already exceptional, so this complete has no effect.
        future.complete(null);
      } catch (Exception exception) {
        future.completeExceptionally(exception);
      }
    });

    return future;
  }

  public <T, R> CompletableFuture<Optional<T>> postAndGet(String url, R requestBody, Class<T> responseClass) {
    CompletableFuture<Optional<T>> future = new CompletableFuture<>();

    EXECUTOR.execute(() -> future.complete(postAndGetBlocking(url, requestBody, responseClass, future)));

    return future;
  }

  private <T, R> Optional<T> postAndGetBlocking(String url, R requestBody, Class<T> responseClass,
                                                CompletableFuture<Optional<T>> future) {
    // try-with-resources allows a null resource. Null means the request failed and the future was
    // already completed exceptionally.
    try (Response response = executeRequestAndGetResponse(url, requestBody, future)) {
      if (response == null) {
        return Optional.empty();
      }

      if (response.code() != OK_CODE) {
        return Optional.empty();
      }

      ResponseBody body = response.body();
      if (body == null) {
        return Optional.empty();
      }

      // Success needs a 200 status, a body and JSON matching responseClass; every other outcome
      // above gives empty.
      return Optional.ofNullable(GSON.fromJson(body.string(), responseClass));
    } catch (IOException | JsonParseException exception) {
      future.completeExceptionally(exception);
    }

    return Optional.empty();
  }

  /**
   * Serializes the body with the shared Gson as application/json. On an IOException it fails the
   * given future, if one is passed, and returns null, so callers must check for null.
   */
  private Response executeRequestAndGetResponse(String url, Object body, CompletableFuture<?> future) {
    final Request request = new Request.Builder()
        .post(RequestBody.create(JSON_MEDIA_TYPE, GSON.toJson(body)))
        .url(url)
        .addHeader("Authorization", this.apiKey)
        .build();

    try {
      return OK_HTTP_CLIENT.newCall(request).execute();
    } catch (IOException exception) {
      if (future != null) {
        future.completeExceptionally(exception);
      }
    }

    return null;
  }

  public static ObjectMapper create(String apiKey) {
    return new ObjectMapper(apiKey);
  }

}
