package com.seltetor.cheetahdirectoryandroidlib.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.contacts.NamedItem;
import app.permission.core.PreferencesManager;

/**
 * Root of the sign-in activities: holds the contact id and API token being signed in, the stored
 * settings, and shows the sign-in's alerts and status line.
 */
public abstract class BaseCheetahLoginActivity extends AppCompatActivity
{
	@Nullable
	protected Long contactId;
	@Nullable
	protected String authToken;
	protected boolean hasApiToken = false;
	protected PreferencesManager appSettings = new PreferencesManager();
	protected final StatusLabel statusView = new StatusLabel();

	public PreferencesManager preferences()
	{
		return appSettings;
	}

	/**
	 * The launch extras with the signed-in contact id and token, for the main screen.
	 */
	public Bundle collectExtras()
	{
		Bundle extras = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
		if (contactId != null)
		{
			extras.putLong("myContactId", contactId);
		}
		extras.putString("token", authToken);
		return extras;
	}

	public void showAlert(String message)
	{
		if (isFinishing() || isDestroyed())
		{
			return;
		}
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public void setLabel(String label)
	{
		statusView.set(label);
	}

	public String getName()
	{
		return getClass().getName();
	}

	protected abstract NamedItem createNonConfigurationData();

	protected NamedItem packNonConfigurationData()
	{
		return createNonConfigurationData();
	}

	/**
	 * The sign-in's status line: the last status text, shown as a toast when set.
	 */
	public class StatusLabel
	{
		@Nullable
		private String text;

		public void set(String text)
		{
			this.text = text;
			if (text != null && !isFinishing())
			{
				Toast.makeText(BaseCheetahLoginActivity.this, text, Toast.LENGTH_LONG).show();
			}
		}

		@Nullable
		public String getText()
		{
			return text;
		}

		public void clear()
		{
			text = null;
		}
	}
}
