package com.seltetor.cheetahdirectoryandroidlib;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Root of the activities that host the directory's screens. The signed-in user's API token is
 * held statically (one user per process); fragments opened from a host get a bundle carrying the
 * user's contact id and that token.
 */
public abstract class BaseCheetahHostActivity extends AppCompatActivity
{
	/** The API token of the signed-in user. */
	public static String token;
	/** A token handed over by the sign-in screen while the main screen still has a back stack. */
	@Nullable
	public static String pendingToken;
	/** Set to skip the next account refresh on start (a reload handles it). */
	public static boolean skipAccountRefresh = false;

	protected long myContactId;

	/** Arguments for a fragment opened from this host: the user's contact id and token. */
	public Bundle createBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putLong("myContactId", myContactId);
		bundle.putString("token", token);
		return bundle;
	}
}
