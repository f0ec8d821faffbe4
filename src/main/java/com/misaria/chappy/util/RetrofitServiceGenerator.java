/*
 * Creates Retrofit service proxies on one endpoint, building a new RestAdapter on every call. When
 * a token is given, an interceptor adds it to every request of that service. JsonObjectConverter
 * wraps the Gson converter, handling org.json bodies itself and passing every other body and every
 * reply to Gson.
 */
package com.misaria.chappy.util;

import com.google.gson.Gson;
import com.misaria.chappy.config.APP_CONFIG;

import java.lang.reflect.Type;

import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Builds the Retrofit services on APP_CONFIG.BASE_URL. Replies are read with Gson; an
 * org.json.JSONObject body is sent as that object's own JSON text.
 */
public class RetrofitServiceGenerator {

    public static <S> S createService(Class<S> serviceClass, final String authToken) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(APP_CONFIG.BASE_URL)
                .setConverter(new JsonObjectConverter(new GsonConverter(new Gson())));
        if (authToken != null) {
            builder.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // The token goes out exactly as passed, with no scheme prefix added.
                    request.addHeader("Authorization", authToken);
                }
            });
        }
        return builder.build().create(serviceClass);
    }

    private static class JsonObjectConverter implements Converter {
        private final Converter gson;

        JsonObjectConverter(Converter gson) {
            this.gson = gson;
        }

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            return gson.fromBody(body, type);
        }

        @Override
        public TypedOutput toBody(Object object) {
            // Gson would write a JSONObject from its internal fields rather than as the JSON it
            // holds, so this case is caught before Gson.
            if (object instanceof JSONObject) {
                try {
                    return new TypedByteArray("application/json; charset=UTF-8", object.toString().getBytes("UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch cannot be reached.
                    throw new AssertionError(e);
                }
            }
            return gson.toBody(object);
        }
    }
}
