/*
 * Applies a black-tag reply to the local card cache. On unit type 0 with a BlackTagsResponse, it
 * sets the clear_black_tags flag, empties the per-device card map, refills it from the reply's
 * groups and saves it once at the end. Unit type 1 only logs an error, and other types do nothing.
 */
package com.dranoto.smartlife.sdk.handler;

import com.dranoto.smartlife.frame.model.BlackCard;
import com.dranoto.smartlife.frame.net.api.BlackTagsResponse;
import com.dranoto.smartlife.frame.net.api.protocol.BlackCardGroup;
import com.dranoto.smartlife.sdk.handler.base.UnitHandler;
import com.dranoto.smartlife.sdk.database.BlackCardCache;
import com.dranoto.smartlife.sdk.database.ConfigStore;
import com.util.log.Logger;

import java.util.List;

public final class BlackTagsHandler extends UnitHandler {

    @Override
    public void handle() {
        BlackTagsResponse response = null;
        // A missing response or any other response type leaves response null, and the handler then
        // treats it like an empty reply.
        if (this.response instanceof BlackTagsResponse) {
            response = (BlackTagsResponse) this.response;
        }

        switch (unit.type) {
            case 0:
                if (response != null) {
                    // 删除所有
                    ConfigStore.init();
                    ConfigStore.putBoolean("clear_black_tags", true);

                    // Cleared before the loop, so afterwards the cache holds only what this reply
                    // lists.
                    BlackCardCache.getInstance().cardsByDevice.clear();

                    List<BlackCardGroup> groups = response.groups;
                    for (BlackCardGroup group : groups) {
                        // Called before the card loop, so a group with an empty cardIds list still
                        // reaches the cache. A group with devId D and cardIds [5, 7] yields two
                        // cards, (D, 5) and (D, 7).
                        BlackCardCache.getInstance().getOrCreateDeviceCards(group.devId);
                        for (Integer id : group.cardIds) {
                            BlackCard card = new BlackCard();
                            card.devId = group.devId;
                            card.cardId = id;
                            BlackCardCache.getInstance().putCard(card);
                        }
                    }

                    BlackCardCache.getInstance().save();
                }
                break;
            case 1:
                Logger.tag("LockGetBlackTagsHandler").error("Get black cards response fail.");
                break;
        }
    }

}
