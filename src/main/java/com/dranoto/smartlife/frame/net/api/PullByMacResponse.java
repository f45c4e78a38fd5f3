/*
 * Reply data listing the details of each lock asked for by MAC, as LockInfo entries under locks.
 */
package com.dranoto.smartlife.frame.net.api;

import com.google.gson.annotations.SerializedName;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.protocol.LockInfo;

import java.util.List;

public final class PullByMacResponse extends Response {
    @SerializedName("locks")
    public List<LockInfo> locks;
}
