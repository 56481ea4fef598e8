package im.tower.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * OAuth tokens of a login that still needs a second step (two-factor code or forced password
 * reset); passed to those screens as the "account" extra.
 */
public class Account implements Parcelable {

    private String mAccessToken;

    private String mRefreshToken;

    /** Absolute expiry time in milliseconds since the epoch. */
    private long mTokenExpireAt;

    public Account() {
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    /**
     * Takes the token lifetime in seconds from now ("expires_in") and stores the absolute expiry.
     */
    public void setTokenExpireAt(long expiresIn) {
        // Seconds become milliseconds from the moment of the call: expiresIn 7200 gives now +
        // 7,200,000 ms, so call it when the token response arrives.
        this.mTokenExpireAt = System.currentTimeMillis() + expiresIn * 1000;
    }

    public boolean hasValidToken() {
        // A new Account has no token and expiry 0, so it is invalid; the check is strict, so the
        // expiry instant itself counts as expired.
        return mAccessToken != null && System.currentTimeMillis() < mTokenExpireAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel, which reads the same three fields back in
        // this order.
        dest.writeString(mAccessToken);
        dest.writeString(mRefreshToken);
        dest.writeLong(mTokenExpireAt);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            Account account = new Account();
            account.mAccessToken = in.readString();
            account.mRefreshToken = in.readString();
            account.mTokenExpireAt = in.readLong();
            return account;
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
