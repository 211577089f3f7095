// Stand-in for the interactive-class SDK's class settings (not served), handed to the class page in a Bundle.
package com.tencent.tcic;

import android.os.Parcel;
import android.os.Parcelable;

public class TCICClassConfig implements Parcelable {
    public long classId;
    public String userId;
    public int camera;
    public String scene;
    public int mic;
    public String token;
    public boolean preferPortrait;

    public void setPreferPortrait(boolean preferPortrait) {
        this.preferPortrait = preferPortrait;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(classId);
        out.writeString(userId);
        out.writeInt(camera);
        out.writeString(scene);
        out.writeInt(mic);
        out.writeString(token);
        out.writeInt(preferPortrait ? 1 : 0);
    }

    public static final Creator<TCICClassConfig> CREATOR = new Creator<TCICClassConfig>() {
        @Override
        public TCICClassConfig createFromParcel(Parcel in) {
            TCICClassConfig c = new Builder().classId(in.readLong()).userId(in.readString()).camera(in.readInt())
                    .scene(in.readString()).mic(in.readInt()).token(in.readString()).build();
            c.preferPortrait = in.readInt() == 1;
            return c;
        }

        @Override
        public TCICClassConfig[] newArray(int size) {
            return new TCICClassConfig[size];
        }
    };

    public static class Builder {
        private final TCICClassConfig config = new TCICClassConfig();

        public Builder classId(long classId) {
            config.classId = classId;
            return this;
        }

        public Builder userId(String userId) {
            config.userId = userId;
            return this;
        }

        public Builder camera(int camera) {
            config.camera = camera;
            return this;
        }

        public Builder scene(String scene) {
            config.scene = scene;
            return this;
        }

        public Builder mic(int mic) {
            config.mic = mic;
            return this;
        }

        public Builder token(String token) {
            config.token = token;
            return this;
        }

        public TCICClassConfig build() {
            return config;
        }
    }
}
