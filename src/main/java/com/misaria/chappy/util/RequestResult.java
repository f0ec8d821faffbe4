/*
 * Result of a server request, filled by Gson from the result, msg and error JSON fields, or built
 * locally from an exception.
 */
package com.misaria.chappy.util;

import com.google.gson.annotations.SerializedName;

public class RequestResult {

    @SerializedName("result")
    public String result;

    @SerializedName("msg")
    public String msg = "";

    @SerializedName("error")
    public boolean error = false;

    /**
     * A null result counts as failure. Otherwise success simply means error is false.
     */
    public static boolean isSuccess(RequestResult requestResult) {
        return (!(requestResult == null || requestResult.error));
    }

    public static RequestResult getErrorRequestResult(Exception e) {
        RequestResult requestResult = new RequestResult();
        requestResult.result = "error";
        requestResult.msg = e.getLocalizedMessage();
        requestResult.error = true;
        return requestResult;
    }
}
