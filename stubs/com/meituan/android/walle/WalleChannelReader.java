/*
 * Stand-in for Walle's channel reader. There is no signed APK here, so no channel block has been
 * written into the app, and it returns null, as the real reader does then.
 */
package com.meituan.android.walle;

import android.content.Context;

public class WalleChannelReader {

    public static ChannelInfo getChannelInfo(Context context) {
        // Returns null for any context; Walle's reader parses the installed APK's signing block.
        return null;
    }
}
