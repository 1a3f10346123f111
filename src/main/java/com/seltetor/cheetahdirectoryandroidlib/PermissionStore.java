package com.seltetor.cheetahdirectoryandroidlib;

import app.permission.core.PreferencesManager;

/**
 * Records the user's answers to runtime permission requests: a grant is stored as 1, each refusal
 * counts one down (PreferencesManager's permission results).
 */
public final class PermissionStore
{
	private PermissionStore()
	{
	}

	public static void grant(String permission)
	{
		new PreferencesManager().setPermissionResult(permission);
	}

	public static void revoke(String permission)
	{
		new PreferencesManager().decrementPermissionResult(permission);
	}
}
