package com.ixtator.sdk.utils;

import java.lang.annotation.Annotation;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ResponseParser {

    /**
     * Reads the error body of a failed response. A body that is missing or does not parse gives
     * an error holding the HTTP code and message.
     */
    public static DssError parseError(Response<?> response, Retrofit retrofit) {
        try {
            DssError error = retrofit.<DssError>responseBodyConverter(DssError.class, new Annotation[0])
                    .convert(response.errorBody());
            if (error != null) return error;
        } catch (Exception e) {
            SdkLog.e("Cannot parse error body", e);
        }
        return new DssError(String.valueOf(response.code()), response.code() + " " + response.message());
    }
}
