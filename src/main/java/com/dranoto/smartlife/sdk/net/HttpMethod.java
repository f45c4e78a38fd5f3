/*
 * Package-private list of the HTTP verbs the network code uses.
 */
package com.dranoto.smartlife.sdk.net;

enum HttpMethod {
    POST, PUT
}
