/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves.
 * A small replacement written from this app's calls, not the library's code.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** The kind of request; 5 is a payment. */
    public abstract int getType();
}
