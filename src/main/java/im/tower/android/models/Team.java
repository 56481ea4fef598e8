/*
 * Holds a team's guid and name together with the current member's guid and avatar. Teams are
 * identified by guid alone for equality and hashing, so collections treat two teams with the same
 * guid as one entry.
 */
package im.tower.android.models;

import im.tower.android.H;

import java.io.IOException;

/**
 * 团队结构
 */
public class Team {
    private String mGuid;
    private String mName;
    private String mMemberGuid;
    private String mMemberAvatar;

    public Team() {
    }

    public Team(String guid, String name, String memberGuid, String memberAvatar) {
        setGuid(guid);
        setName(name);
        setMemberGuid(memberGuid);
        setMemberAvatar(memberAvatar);
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getMemberGuid() {
        return mMemberGuid;
    }

    public void setMemberGuid(String memberGuid) {
        this.mMemberGuid = memberGuid;
    }

    /**
     * An avatar path beginning with a slash is made absolute by prefixing the host from H, and the
     * result is stored back, so later calls skip the prefix. Example: "/a.png" becomes the host
     * followed by "/a.png". The avatar must have been set, and any IOException from H.getHost
     * passes to the caller.
     */
    public String getMemberAvatar() throws IOException {
        if (mMemberAvatar.startsWith("/")) {
            // relative path: prefix with the host
            mMemberAvatar = H.getHost() + mMemberAvatar;
        }
        return mMemberAvatar;
    }

    public void setMemberAvatar(String memberAvatar) {
        this.mMemberAvatar = memberAvatar;
    }

    /**
     * Only objects of exactly this class can be equal, so subclasses never are. The other team's
     * guid is dereferenced, so it must be non-null.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || object.getClass() != getClass()) {
            return false;
        }
        Team other = (Team) object;
        return other.getGuid().equals(getGuid());
    }

    /** Matches equals: the guid only. */
    @Override
    public int hashCode() {
        return mGuid == null ? 0 : mGuid.hashCode();
    }
}
