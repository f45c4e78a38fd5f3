/*
 * Response data with the black cards grouped per lock device, which Gson reads from the groups
 * field.
 */
package com.dranoto.smartlife.frame.net.api;

import com.google.gson.annotations.SerializedName;
import com.dranoto.smartlife.frame.net.api.protocol.Response;
import com.dranoto.smartlife.frame.net.api.protocol.BlackCardGroup;

import java.util.List;

public final class BlackTagsResponse extends Response {
    @SerializedName("groups")
    public List<BlackCardGroup> groups;
}
