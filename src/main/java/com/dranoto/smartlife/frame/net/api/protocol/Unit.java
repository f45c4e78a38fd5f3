/*
 * Status block carried by every response packet: a numeric code, a result type and a message.
 */
package com.dranoto.smartlife.frame.net.api.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * The "state" of a response packet. The handlers read the sub code as type: 0 ok, 1 failed, 2
 * partial.
 */
public final class Unit {
    @SerializedName("code")
    public int code;

    /**
     * The Java name differs from the wire name sub_code; Gson maps by the annotation, so renaming
     * the field leaves the JSON unchanged.
     */
    @SerializedName("sub_code")
    public int type;

    @SerializedName("message")
    public String message;
}
