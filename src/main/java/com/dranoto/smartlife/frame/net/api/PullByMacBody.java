/*
 * Request body asking for lock details by Bluetooth MAC address, sent as macs.
 */
package com.dranoto.smartlife.frame.net.api;

import com.google.gson.annotations.SerializedName;
import com.dranoto.smartlife.frame.net.api.protocol.Request;

import java.util.List;

public final class PullByMacBody extends Request {
    @SerializedName("macs")
    public List<String> macs;
}
