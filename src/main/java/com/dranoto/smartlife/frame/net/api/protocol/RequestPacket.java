/*
 * Envelope Gson builds for every request: a request id, a description of the client, the
 * per-request body and a signature string.
 */
package com.dranoto.smartlife.frame.net.api.protocol;

import com.dranoto.smartlife.frame.protocol.RequestClient;
import com.google.gson.annotations.SerializedName;

public final class RequestPacket {
    @SerializedName("request_id")
    public String requestId;

    @SerializedName("client")
    public RequestClient client;

    @SerializedName("body")
    public Request body;

    @SerializedName("sign")
    public String sign;
}
