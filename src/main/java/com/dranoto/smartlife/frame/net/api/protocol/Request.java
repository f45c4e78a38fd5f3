package com.dranoto.smartlife.frame.net.api.protocol;

/**
 * The body of a request packet; each request has its own subclass.
 */
public abstract class Request {
}
