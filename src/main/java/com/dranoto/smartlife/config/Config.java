package com.dranoto.smartlife.config;

public final class Config {
    public static boolean debug = false;
}
