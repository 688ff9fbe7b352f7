package com.parse;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stands in for backend rows that the shared seed does not hold: the JSON that the backend answers
 * to queries of one class passes through an edit before Parse reads it. Parse.destroy() drops it.
 */
public final class BackendAnswers {

    /**
     * Reaches Parse's OkHttp client through a private field named okHttpClient. Each call wraps
     * the client already installed, so edits to the same class apply in the order they were added.
     */
    public static void edit(final String className, final UnaryOperator<String> edit) throws Exception {
        ParseHttpClient client = ParsePlugins.get().restClient();
        Field field = ParseHttpClient.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        OkHttpClient http = (OkHttpClient) field.get(client);
        field.set(client, http.newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // Only paths ending in the class name are edited; other classes and object paths under
            // that class pass through untouched.
            if (!chain.request().url().encodedPath().endsWith("/classes/" + className)) {
                return response;
            }
            // string() reads and closes the body, so a new body is built with the same content
            // type.
            String json = edit.apply(response.body().string());
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), json)).build();
        }).build());
    }

    /** Holds the answers to queries of one class back until the latch opens, as a slow network does. */
    public static void holdUntil(String className, final CountDownLatch latch) throws Exception {
        edit(className, json -> {
            try {
                // Waits at most 10 seconds; after that the answer goes through whether or not the
                // latch opened.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return json;
        });
    }
}
