/*
 * Plain record of one card barred from one lock device, with a status value.
 */
package com.dranoto.smartlife.frame.model;

/**
 * A card barred from one lock device.
 */
public class BlackCard {
    public int devId;
    public int cardId;
    public int status;
}
