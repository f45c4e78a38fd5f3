/*
 * Request body carrying tag access events for upload, as a TagEvent list under events.
 */
package com.dranoto.smartlife.frame.net.api;

import com.google.gson.annotations.SerializedName;
import com.dranoto.smartlife.frame.net.api.protocol.Request;
import com.dranoto.smartlife.frame.protocol.TagEvent;

import java.util.List;

public final class UploadAccessBody extends Request {
    @SerializedName("events")
    public List<TagEvent> events;
}
