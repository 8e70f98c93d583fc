/*
 * Holds one process-wide Retrofit and Gson pair from which every API interface here is created.
 * init must run first, because createService, getGson, getConverter and parseError all read the
 * static instance. Each request passes the OkHttp interceptors, which add app and build query
 * parameters and headers, then the stored token when there is one, before reaching the 10 MiB disk
 * cache. Responses are decoded by a Gson that maps snake_case keys, strips a data wrapper and
 * reads several date formats.
 */
package com.solreto.network;

import android.content.Context;

import com.solreto.models.ApiError;
import com.solreto.models.PublicationGroup;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.vocediferrara.R;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.core.AuthSession;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class RestClient {

    /**
     * Set by init and replaced outright if init runs again; services created earlier stay bound to
     * the old Retrofit.
     */
    private static RestClient instance;

    private final Retrofit retrofit;
    private final Gson gson;

    private Retrofit getRetrofit() {
        return this.retrofit;
    }

    public static void init(Context context) {
        instance = new RestClient(context);
    }

    public static <T> T createService(Class<T> clazz) {
        return instance.getRetrofit().create(clazz);
    }

    public static Gson getGson() {
        return instance.gson;
    }

    /**
     * Returns the converter Retrofit would use for clazz with no annotations, so error bodies
     * decode with the same unwrapping and naming rules as normal responses.
     */
    public static Converter getConverter(Class<?> clazz) {
        return instance.getRetrofit().responseBodyConverter(clazz, new Annotation[0]);
    }

    public static ApiError parseError(Context context, ResponseBody errorBody) {
        return parseError(context, errorBody, ApiError.class);
    }

    /**
     * Decodes an error body into clazz; if reading or parsing throws IOException, a generic
     * ApiError with the localized server-error text is returned instead.
     */
    public static <T extends ApiError> T parseError(Context context, ResponseBody errorBody, Class<T> clazz) {
        Converter converter = getConverter(clazz);
        try {
            return (T) converter.convert(errorBody);
        } catch (IOException e) {
            return (T) new ApiError(context.getString(R.string.notification_server_error_description));
        }
    }

    private RestClient(Context context) {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        File httpCacheDirectory = new File(context.getCacheDir(), "http");
        int cacheSize = 10 * 1024 * 1024; // 10 MB
        // 10 * 1024 * 1024 = 10,485,760 bytes of cache in the http folder under the app cache
        // directory.
        Cache cache = new Cache(httpCacheDirectory, cacheSize);

        // Application interceptors run in the order added and before the cache, so the app key,
        // build and token parameters become part of the URL the cache keys on.
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new AppInfoInterceptor(context.getString(R.string.app_key)))
                .addInterceptor(new AuthTokenInterceptor(context))
                .build();

        // LOWER_CASE_WITH_UNDERSCORES maps a field such as magazineId to the key magazine_id in
        // both directions.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();

        // Interface paths starting with / replace any path in service_host, while paths without it
        // are appended to it.
        retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.service_host))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
    }

    private static class AuthTokenInterceptor implements Interceptor {
        private final Context context;

        public AuthTokenInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {

            Request request = chain.request();

            // The token is read on every request, so a stored or cleared token applies from the
            // next call without rebuilding the client.
            String token = AuthSession.getToken(context);
            // With no stored token the request goes out unchanged.
            if (token == null) {
                return chain.proceed(request);
            }

            HttpUrl url = request.url().newBuilder()
                    .addQueryParameter("token", token)
                    .build();

            request = request.newBuilder().url(url).build();
            return chain.proceed(request);
        }

    }

    private static class AppInfoInterceptor implements Interceptor {

        private final String appKey;

        public AppInfoInterceptor(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // For example a GET to /api/v4/games.json becomes
            // /api/v4/games.json?system=android_v4&app_key=...&appbuild=4976, and
            // AuthTokenInterceptor then appends &token=... after these.
            HttpUrl url = request.url().newBuilder()
                    .addQueryParameter("system", "android_v4")
                    .addQueryParameter("app_key", appKey)
                    .addQueryParameter("appbuild", String.valueOf(4976))
                    .build();
            // Accept-Language carries only the default locale's language code, such as it;
            // requireNonNull throws a NullPointerException, failing the call, if the http.agent
            // property is unset.
            request = request.newBuilder()
                    .addHeader("Accept-Language", Locale.getDefault().getLanguage())
                    .addHeader("User-Agent", Objects.requireNonNull(System.getProperty("http.agent")))
                    .url(url)
                    .build();
            return chain.proceed(request);
        }

    }

    /**
     * Gson asks this factory for every type, so each object read, nested or top-level, passes
     * through the unwrapping below.
     */
    private static class ItemTypeAdapterFactory implements TypeAdapterFactory {

        // This factory takes care of removing JSON wrappers from REST API collection and item responses

        @Override
        public TypeAdapter create(Gson gson, TypeToken type) {
            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
            // otherwise use and no recursion occurs.
            final TypeAdapter delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter elementAdapter = gson.getAdapter(JsonElement.class);
            // nullSafe turns a JSON null into a null value, and a null value into JSON null,
            // without reaching read or write.
            return new TypeAdapter() {
                @Override
                public void write(JsonWriter out, Object value) throws IOException {
                    delegate.write(out, value);
                }
                @Override
                public Object read(JsonReader in) throws IOException {
                    JsonElement tree = (JsonElement) elementAdapter.read(in);
                    Class collection = (new TypeToken<PublicationGroup.Collection>() {}).getRawType();
                    if (tree.isJsonObject()) {
                        JsonObject obj = tree.getAsJsonObject();
                        // Any object with a data key is replaced by its value, e.g.
                        // {"data":{"id":3}} read as Coupon becomes {"id":3};
                        // PublicationGroup.Collection keeps its own data field.
                        if (obj.has("data") && type.getRawType() != collection) {
                            tree = obj.get("data");
                        }
                    }
                    return delegate.fromJsonTree(tree);
                }
            }.nullSafe();
        }

    }

    public static class DateTypeAdapter implements JsonSerializer, JsonDeserializer {
        /**
         * Patterns are tried in order and the first that parses wins; parse ignores trailing
         * text, so the longer patterns come first or milliseconds would be dropped. Locale.ENGLISH
         * keeps MMM month names independent of the device locale. 'Z' is matched as a literal, not
         * read as an offset.
         */
        private final String[] formats = new String[]{
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "MMM dd, yyyy HH:mm:ss"};

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return toJsonPrimitive((Date) src, typeOfSrc, context);
        }

        /**
         * Tries each pattern in UTC and returns null when none parses, so an unrecognised date
         * reads as null instead of failing the whole response. For example 2021-03-04 fails the
         * three time-bearing patterns and parses with yyyy-MM-dd as midnight UTC.
         */
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String input = json.getAsString();
            TimeZone zone = TimeZone.getTimeZone("UTC");
            for (String format : formats) {
                // A new formatter per attempt keeps calls from sharing SimpleDateFormat state,
                // which is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
                sdf.setTimeZone(zone);
                try {
                    return sdf.parse(input);
                }catch (ParseException ignored) {}
            }
            return null;
        }

        public JsonElement toJsonPrimitive(Date date, Type type, JsonSerializationContext context) {
            // Written without milliseconds or a zone suffix, in UTC as deserialize reads it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JsonPrimitive(sdf.format(date));
        }
    }

}
