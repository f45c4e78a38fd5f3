/*
 * Reply data for an access upload; it declares no fields.
 */
package com.dranoto.smartlife.frame.net.api;

import com.dranoto.smartlife.frame.net.api.protocol.Response;

public final class UploadAccessResponse extends Response {
}
