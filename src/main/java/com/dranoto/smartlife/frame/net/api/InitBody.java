/*
 * Empty request body for the init call; it declares no fields.
 */
package com.dranoto.smartlife.frame.net.api;

import com.dranoto.smartlife.frame.net.api.protocol.Request;

public final class InitBody extends Request {
}
