package com.ixtator.sdk;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class Connection<T> {

    protected Retrofit retrofit;
    protected String mUrlDss;

    public Connection(String host) {
        init(host);
        mUrlDss = host;
    }

    protected void init(String urlDss) {
        CryptoProDss cryptoProDss = CryptoProDss.getInstance();
        TlsConnectionSettings tlsConnectionSettings = cryptoProDss.getTlsConnectionSettings();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Request and response bodies may carry credentials and tokens, so only the request line is logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .readTimeout(100, TimeUnit.SECONDS);

        if (tlsConnectionSettings != null) {

            httpClient.connectionSpecs(Collections.singletonList(tlsConnectionSettings.getSpec()))
                    .sslSocketFactory(tlsConnectionSettings.getSocketFactory(),
                            tlsConnectionSettings.getTrustedManager());
        }

        retrofit = new Retrofit.Builder()
                .baseUrl(urlDss)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

}
