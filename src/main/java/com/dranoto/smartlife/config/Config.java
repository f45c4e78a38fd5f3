/*
 * Holds process-wide settings that other classes read statically.
 */
package com.dranoto.smartlife.config;

public final class Config {
    /**
     * When true, PacketCodec prints every outgoing and incoming JSON body.
     */
    public static boolean debug = false;

    /**
     * The backend's base address, which every request URL starts with.
     */
    public static String server = "https://www.service.example";
}
