// Stand-in for UMeng push's com.umeng.message.entity.UMessage (SDK not served by any registry).
package com.umeng.message.entity;

/**
 * Only the custom payload is kept here; the SDK's UMessage also has fields such as title, text and
 * extra.
 */
public class UMessage {
    /** Payload of a custom (pass-through) message. */
    public String custom;
}
