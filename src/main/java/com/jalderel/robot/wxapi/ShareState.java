package com.jalderel.robot.wxapi;

/**
 * Whether a share was handed to WeChat, so WXEntryActivity can tell a cancelled share from other
 * responses.
 */
public class ShareState {
    private static final ShareState instance = new ShareState();

    private boolean sharing;

    public static ShareState getInstance() {
        return instance;
    }

    public boolean isSharing() {
        return sharing;
    }

    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }
}
