/*
 * Holds BaseHandler instances in a SparseArray, keyed by int.
 */
package com.dranoto.smartlife.sdk.handler2;

import android.util.SparseArray;

public class HandlerRegistry {
    public SparseArray<BaseHandler> handlers = new SparseArray<>();
}
