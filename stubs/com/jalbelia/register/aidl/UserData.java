/*
 * Stand-in for the account data of the separate sign-in app (com.jalbelia.register): the id alone.
 */
package com.jalbelia.register.aidl;

/**
 * This stub does not implement Parcelable, unlike a type that an AIDL interface returns.
 */
public class UserData {
	private final String mId;

	public UserData(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	@Override
	public String toString() {
		return "UserData{id=" + mId + "}";
	}
}
