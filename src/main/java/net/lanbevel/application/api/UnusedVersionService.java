/*
 * Fetches the whole UnusedVersion list as JSON through one shared OkHttp client and turns any
 * failure into an empty list.
 */
package net.lanbevel.application.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lanbevel.application.guice.ApplicationGuiceModule;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UnusedVersionService {

    /**
     * Being static, every instance shares one client and its connection pool. Only the connect
     * timeout is set, to 60 seconds; the other timeouts keep OkHttp defaults.
     */
    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient().newBuilder().connectTimeout(
            60, TimeUnit.SECONDS).build();

    public List<UnusedVersion> findUnusedVersions() {
        Gson gson = ApplicationGuiceModule.createGson();
        Request request = new Request.Builder()
                .get()
                .url("https://api.modvendor.example/api/v1/" + "unusedversions/findAll")
                .build();
        try(Response response = OK_HTTP_CLIENT.newCall(request).execute()) {
            if(response.code() != 200) return new ArrayList<>();
            if(response.body() == null) return new ArrayList<>();
            // The result is a fixed-size list. A non-200 status, a missing body or an IOException
            // each yield a mutable empty list instead.
            return Arrays.asList(gson.fromJson(response.body().string(), UnusedVersion[].class));
        } catch (IOException exception) {
            return new ArrayList<>();
        }
    }
}
