package app.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Each method starts an ACTION_VIEW activity and throws ActivityNotFoundException when nothing can
 * handle it. FLAG_ACTIVITY_NEW_TASK allows starting it from a non-activity context.
 */
public class SocialIntents {

	/**
	 * Open the profile of a Facebook friend.
	 * 
	 * @param profileId
	 *            the profile id of the friend
	 * @param context
	 *            the calling context (usually this)
	 * @throws android.content.ActivityNotFoundException
	 */
	public static void openFacebookProfile(String profileId, Context context)
			throws android.content.ActivityNotFoundException {

		// profileId is appended without encoding.
		String facebookUrl = "https://www.facebook.com/profile.php?id="
				+ profileId;

		Intent intent;

		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/**
	 * Open the profile of a LinkedIn friend.
	 * 
	 * @param linkedInLink
	 *            the link/member Id of the friend's profile
	 * @param context
	 *            the calling context (usually this)
	 * @throws android.content.ActivityNotFoundException
	 */
	public static void openLinkedInProfile(String linkedInLink, Context context)
			throws android.content.ActivityNotFoundException {

		Intent intent;

		if (linkedInLink.contains("linkedin.com")) {

			if (!linkedInLink.contains("http://") && !linkedInLink.contains("https://")) {
				linkedInLink = "http://" + linkedInLink;
			}

			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(linkedInLink));

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} else {
			// A value without "linkedin.com" is taken as a member id and sent to the LinkedIn
			// app's profile screen. It throws ActivityNotFoundException when that app is not
			// installed.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.linkedin.android",
					"com.linkedin.android.profile.ViewProfileActivity");

			intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.putExtra("memberId", linkedInLink);

			context.startActivity(intent);

		}

	}

	/**
	 * Open the profile of a Skype friend.
	 * 
	 * @param skypeId
	 *            the Skype Id of the friend
	 * @param context
	 *            the calling context (usually this)
	 * @throws android.content.ActivityNotFoundException
	 */
	public static void openSkypeProfile(String skypeId, Context context)
			throws android.content.ActivityNotFoundException {

		Intent intent;
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// For example, "abc" becomes the URI "skype:abc".
		String skypeUrl = "skype:" + skypeId;
		intent.setData(Uri.parse(skypeUrl));
		context.startActivity(intent);
	}

	/**
	 * Open the profile of a Twitter friend.
	 * 
	 * @param twitterName
	 *            the Twitter name of the friend
	 * @param context
	 *            the calling context (usually this)
	 * @throws android.content.ActivityNotFoundException
	 */
	public static void openTwitterProfile(String twitterName, Context context)
			throws android.content.ActivityNotFoundException {

		String twitterProfile = "";

		// A null name throws NullPointerException here.
		twitterName = twitterName.trim();

		String TWITTERPREFIX1 = "https://twitter.com/";
		String TWITTERPREFIX2A = "http://twitter.com";
		String TWITTERPREFIX2B = "https://twitter.com";

		// twitterName starts with / or #
		if (twitterName.startsWith("/") || twitterName.startsWith("#")) {

			twitterProfile += TWITTERPREFIX1
					+ twitterName.substring(1, twitterName.length());

		}

		// twitterName already contains http://twitter.com or https://twitter.com
		else if (twitterName.contains(TWITTERPREFIX2A) || twitterName.contains(TWITTERPREFIX2B)) {

			twitterProfile = twitterName;

		}

		else if (twitterName.contains("twitter.com")) {

			if (!twitterName.contains("http://") && !twitterName.contains("https://")) {
				twitterProfile = "https://" + twitterName;
			} else {
				twitterProfile = twitterName;
			}

		} else if (twitterName.length() > 0) {

			twitterProfile = TWITTERPREFIX1 + twitterName;

		}

		Intent intent;
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterProfile));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/**
	 * Open the profile of a Yahoo friend.
	 * 
	 * @param yahooMsName
	 *            the Yahoo id of the friend's profile
	 * @param context
	 *            the calling context (usually this)
	 * @throws android.content.ActivityNotFoundException
	 */
	public static void openYahooProfile(String yahooMsName, Context context) {

		String reference;

		if (yahooMsName.contains("profile.yahoo.com/")) {
			if (!yahooMsName.contains("http")) {
				reference = "http://" + yahooMsName;
			} else
				reference = yahooMsName;

		} else {
			reference = "http://profile.yahoo.com/" + yahooMsName;
		}
		Intent profile = new Intent(Intent.ACTION_VIEW, Uri.parse(reference));
		profile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(profile);

	}
}
