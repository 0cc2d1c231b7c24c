/*
 * Fetches installer entries over HTTP with OkHttp and parses the JSON body into InstallerEntry
 * objects using the application's Gson setup. find looks up one addon by id and entries lists all
 * of them. Each call builds its own client and reports failure by returning null or an empty list
 * rather than throwing.
 */
package net.lanbevel.application.addon.v2;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.lanbevel.application.guice.ApplicationGuiceModule;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstallerEntryController {

    public static InstallerEntry find(UUID addonId) {
        Gson gson = ApplicationGuiceModule.createGson();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .get()
                .url("https://server2.modvendor.example:5200/api/v1/addons/installer/" + addonId.toString())
                .build();


        try (Response response = client.newCall(request).execute()) {
            // Any status other than 200 yields null, and so does an IOException once its trace is
            // printed, so callers must check for null.
            if(response.code() != 200) return null;
            String responseBody = response.body().string();

            return gson.fromJson(responseBody, InstallerEntry.class);
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static List<InstallerEntry> entries() {
        Gson gson = ApplicationGuiceModule.createGson();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .get()
                .url("https://server2.modvendor.example:5200/api/v1/addons/installer")
                .build();

        try (Response response = client.newCall(request).execute()) {
            if(response.code() != 200) return new ArrayList<>();
            String responseBody = response.body().string();

            // Arrays.asList wraps the parsed array in a fixed-size list, so add or remove on it
            // throws UnsupportedOperationException. The empty lists returned on failure are
            // mutable.
            return Arrays.asList(gson.fromJson(responseBody, InstallerEntry[].class));
        } catch (IOException exception) {
            exception.printStackTrace();
            return new ArrayList<>();
        }
    }

}
