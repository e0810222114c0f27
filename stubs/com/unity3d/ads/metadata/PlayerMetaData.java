package com.unity3d.ads.metadata;

import android.content.Context;

/**
 * Stand-in for the Unity Ads SDK's player metadata.
 */
public class PlayerMetaData extends MetaData {
    public PlayerMetaData(Context context) {
        super(context);
    }

    public void setServerId(String serverId) {
        set("player.server_id", serverId);
    }
}
