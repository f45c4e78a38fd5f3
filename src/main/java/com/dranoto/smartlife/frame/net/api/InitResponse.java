/*
 * Init reply data: the session and oid strings that the SDK stores after a successful init.
 */
package com.dranoto.smartlife.frame.net.api;

import com.google.gson.annotations.SerializedName;
import com.dranoto.smartlife.frame.net.api.protocol.Response;

public final class InitResponse extends Response {
    @SerializedName("session")
    public String session;

    @SerializedName("oid")
    public String oid;
}
