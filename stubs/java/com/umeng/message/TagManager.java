// Stand-in for UMeng push's com.umeng.message.TagManager (SDK not served by any registry).
// Keeps the device's tags in memory; sends nothing.
package com.umeng.message;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagManager {
    private final Set<String> mTags = new LinkedHashSet<String>();

    TagManager() {
    }

    public synchronized void add(String... tags) {
        Collections.addAll(mTags, tags);
    }

    public synchronized void reset() {
        mTags.clear();
    }
}
