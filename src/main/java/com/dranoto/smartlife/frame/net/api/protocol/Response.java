package com.dranoto.smartlife.frame.net.api.protocol;

/**
 * The "data" of a response packet; each request has its own subclass.
 */
public abstract class Response {
}
