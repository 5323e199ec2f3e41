/*
 * Base for HTTP API clients: it builds one Retrofit instance per object for the given base URL and
 * sends calls through enqueue, which splits each answer into a success or a failure callback. The
 * OkHttp client behind Retrofit logs only request lines, waits up to 100 seconds for reads, and
 * switches to the GOST TLS setup held by CryptoProDss when that setup exists. Subclasses create
 * their service calls from retrofit and hand them to enqueue. The constructor calls init before it
 * assigns mUrlDss, so an override of init must use its parameter, not the field.
 */
package com.ixtator.sdk;

import com.ixtator.sdk.utils.DssError;
import com.ixtator.sdk.utils.ResponseParser;
import com.ixtator.sdk.utils.SdkLog;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class Connection<T> {

    /**
     * Built once in init; enqueue also uses it to convert error bodies.
     */
    protected Retrofit retrofit;
    protected String mUrlDss;

    public Connection(String host) {
        init(host);
        mUrlDss = host;
    }

    /**
     * Reads the TLS settings at construction time, so a client built before CryptoProDss has
     * created them keeps the platform default TLS for its whole life.
     */
    protected void init(String urlDss) {
        CryptoProDss cryptoProDss = CryptoProDss.getInstance();
        TlsConnectionSettings tlsConnectionSettings = cryptoProDss.getTlsConnectionSettings();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Request and response bodies may carry credentials and tokens, so only the request line is logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .readTimeout(100, TimeUnit.SECONDS);

        // With no settings, OkHttp's default connection specs and system trust store stay in
        // effect.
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

    /**
     * Sends the call. A 200 answer goes to success; otherwise failure gets the HTTP status with
     * the server's description, or 0 with the throwable when the call or reading the answer
     * failed.
     */
    protected <R> void enqueue(Call<R> call, final Success<R> success, final Failure failure) {
        call.enqueue(new Callback<R>() {
            @Override
            public void onResponse(Call<R> call, Response<R> response) {
                // Only exactly 200 counts as success; a 201 or 204 goes to the error branch and is
                // parsed as a server error.
                if (response.code() == 200) {
                    try {
                        success.accept(response);
                    } catch (IOException e) {
                        SdkLog.e("Response read failed", e);
                        failure.onOperationFailed(0, e.getMessage(), e);
                    }
                } else {
                    // The error body is converted with retrofit's converters, so its format must
                    // match what ResponseParser expects.
                    DssError errorDss = ResponseParser.parseError(response, retrofit);
                    SdkLog.e("Response code :" + response.code() + " message :" + errorDss.getErrorDescription());
                    failure.onOperationFailed(response.code(), errorDss.getErrorDescription(), null);
                }
            }

            @Override
            public void onFailure(Call<R> call, Throwable t) {
                SdkLog.e("Call failed", t);
                failure.onOperationFailed(0, t.getMessage(), t);
            }
        });
    }

    /**
     * Lets the success handler read the body and throw IOException, which enqueue turns into a
     * failure with code 0.
     */
    protected interface Success<R> {
        void accept(Response<R> response) throws IOException;
    }

    /**
     * A code of 0 means no usable HTTP status; the throwable is then set, while HTTP errors pass
     * null.
     */
    protected interface Failure {
        void onOperationFailed(int code, String description, Throwable throwable);
    }

}
