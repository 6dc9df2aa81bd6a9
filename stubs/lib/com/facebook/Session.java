package com.facebook;

import android.content.Context;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's session (a sign-in service, not rebuilt here): it signs nobody in,
 * so a session has no access token and an expiration date of 0.
 */
public class Session {
	private static Session activeSession = null;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public String getAccessToken() {
		return null;
	}

	public Date getExpirationDate() {
		return new Date(0);
	}
}
