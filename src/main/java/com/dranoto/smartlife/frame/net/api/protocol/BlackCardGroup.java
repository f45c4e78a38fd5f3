/*
 * One lock device's barred card ids as the backend sends them, read from dev_id and card_ids.
 */
package com.dranoto.smartlife.frame.net.api.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The black cards of one lock device.
 */
public final class BlackCardGroup {
    @SerializedName("dev_id")
    public int devId;

    @SerializedName("card_ids")
    public List<Integer> cardIds;
}
