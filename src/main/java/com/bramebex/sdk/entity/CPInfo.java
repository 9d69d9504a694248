/*
 * Holds the signing details a game gives the platform: app key, app id, channel, game name and
 * numeric game id, each with a getter and setter. It is Parcelable, so it can be put in an Intent
 * or Bundle; writeToParcel and CREATOR.createFromParcel handle the five fields in the same fixed
 * order, and toString prints them all for logging.
 */
package com.bramebex.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏服接入平台时的签名信息
 */
public class CPInfo implements Parcelable {
    private String appKey = "";
    private String appId = "";
    /**
     * Starts as the fixed channel shown; both constructors keep it until setChannel is called.
     */
    private String channel = "Anfan";
    private String gameName = "";
    private int gameId;

    public CPInfo() {
    }

    public CPInfo(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getGameName() {
        return gameName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel exactly; swapping two
        // string writes would put each value into the wrong field on the other side.
        dest.writeString(this.appKey);
        dest.writeString(this.appId);
        dest.writeString(this.channel);
        dest.writeString(this.gameName);
        dest.writeInt(this.gameId);
    }

    public static final Creator<CPInfo> CREATOR = new Creator<CPInfo>() {
        public CPInfo createFromParcel(Parcel source) {
            // Created through the no-arg constructor, but every default is then overwritten from
            // the parcel, so a null string that was written comes back as null, not as the
            // default.
            CPInfo info = new CPInfo();
            info.appKey = source.readString();
            info.appId = source.readString();
            info.channel = source.readString();
            info.gameName = source.readString();
            info.gameId = source.readInt();
            return info;
        }

        @Override
        public CPInfo[] newArray(int size) {
            return new CPInfo[size];
        }
    };

    @Override
    public String toString() {
        return "CPInfo{" +
                "appKey='" + appKey + '\'' +
                ", appId='" + appId + '\'' +
                ", channel='" + channel + '\'' +
                ", gameName='" + gameName + '\'' +
                ", gameId=" + gameId +
                '}';
    }
}
