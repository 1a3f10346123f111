/*
 * Holds the favorite state of one contact shown in a ContactListFragment and applies it to the
 * attribute objects in an AttributeIndex. The constructor and reset load the default email, phone
 * and SMS attribute ids from the Favorite. markFavorites turns those ids into per-channel and
 * general flags on matching attributes, and clearFavorites undoes both and sets the ids back to
 * -1. Persisting is done by the tasks returned from setFavoriteContact and setFavoriteAttribute,
 * which receive this helper, and refresh redraws the fragment's adapter.
 */
package app.helpers;

import android.util.Log;

import alert.ui.ContactAdapter;
import app.contacts.FavoritesHelper;
import app.task.BaseTask;
import app.task.FavoriteAttributeTask;
import app.task.FavoriteContactTask;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.fragment.ContactListFragment;
import app.helpers.AttributeIndex.AttributeCategory;
import records.ChannelType;

import java.util.List;

public class FavoriteHelper {

	private static String LOG_TAG = "FavoriteAttributeHelper";

	/**
	 * -1 means no default attribute for the channel.
	 */
	public long defaultEmailAttrId = -1;

	public Long fragmentId;

	public long defaultPhoneAttrId = -1;

	public long defaultSmsAttrId = -1;

	public AttributeIndex attributeStore;

	private ContactListFragment fragment;

	private ContactAdapter adapter;

	/**
	 * Static, so the last helper constructed or reset sets it for every instance.
	 */
	public static long currentFavoriteId = -1;

	public Favorite favorite;

	public boolean contactFavorite;

	public FavoritesHelper filter;

	public Long contactId;

	public FavoriteHelper(ContactListFragment fragment, Favorite favorite,
			boolean isContactFavorite, Long contactId,
			String nickname, AttributeIndex index) {

		this.fragment = fragment;
		this.contactFavorite = isContactFavorite;
		this.attributeStore = index;
		this.favorite = favorite;
		this.contactId = contactId;

		if (this.favorite != null)
			currentFavoriteId = this.favorite.getFavoriteId();
		else
			currentFavoriteId = -1;

		this.fragmentId = fragment.getFragmentId();
		// The fragment's list adapter must be a ContactAdapter, or this cast throws.
		this.adapter = (ContactAdapter) fragment.getListAdapter();

		filter = new FavoritesHelper(contactId, nickname);

		this.loadDefaults();
	}

	private void loadDefaults() {
		// With a null favorite the three default ids keep whatever values they already hold.
		if (favorite != null) {
			currentFavoriteId = favorite.getFavoriteId();
			defaultEmailAttrId = favorite.getDefaultEmailAttributeIdOrN1();
			defaultPhoneAttrId = favorite.getDefaultPhoneAttributeIdOrN1();
			defaultSmsAttrId = favorite.getDefaultSMSAttributeIdOrN1();
		}
	}

	public void clearFavorites() {

		// flags per channel
		clearChannelFavorites(this.attributeStore
				.getAttributes(AttributeCategory.PHONE));
		clearChannelFavorites(this.attributeStore
				.getAttributes(AttributeCategory.EMAIL));
		// The favorite is dropped between the two passes; neither pass reads it.
		this.favorite = null;

		// default flag
		clearFavoriteFlags(this.attributeStore
				.getAttributes(AttributeCategory.PHONE));
		clearFavoriteFlags(this.attributeStore
				.getAttributes(AttributeCategory.EMAIL));

		defaultEmailAttrId = -1;
		defaultSmsAttrId = -1;
		defaultPhoneAttrId = -1;
		currentFavoriteId = -1;

	}

	public void clearFavoriteFlags(List<ComplexAttribute> attributes) {

		if (attributes != null)
			for (ComplexAttribute attribute : attributes) {
				if (attribute.isFavorite)
					attribute.isFavorite = false;
			}
	}

	public void clearChannelFavorites(List<ComplexAttribute> attrs) {

		if (attrs != null)
			for (ComplexAttribute attribute : attrs) {
				attribute.isEmailFav = false;
				attribute.isPhoneFav = false;
				attribute.isTextFav = false;
			}
	}

	public BaseTask setFavoriteContact(boolean aIsFavorite) {
		Log.v(LOG_TAG, "setting favorite contact");
		this.contactFavorite = aIsFavorite;
		// Passes a null favorite id when the contact has no Favorite yet.
		BaseTask task = new FavoriteContactTask(this.fragment.getName(), this,
				this.favorite != null ? favorite.getFavoriteId() : null);
		return task;
	}

	public BaseTask setFavoriteAttribute(String attributeId) {
		Log.v(LOG_TAG, "setting favorite attribute");
		FavoriteAttributeTask task = new FavoriteAttributeTask(
				this.fragment.getName(), attributeId, this);
		return task;
	}

	public void reset(ContactListFragment fr, Favorite fav,
			AttributeIndex categories, String name, Long contact) {

		this.fragment = fr;
		this.favorite = fav;

		if (fav != null)
			currentFavoriteId = this.favorite.getFavoriteId();
		else
			currentFavoriteId = -1;

		this.attributeStore = categories;
		contactId = contact;

		this.fragmentId = fr.getFragmentId();
		this.adapter = (ContactAdapter) fr.getListAdapter();

		this.filter = new FavoritesHelper(contactId, name);

		this.loadDefaults();
	}

	public void markFavorites() {

		if (this.favorite == null)
			return;

		// Each channel refreshes its default id and picks the category to scan. SMS and PHONE both
		// scan the PHONE attributes.
		for (ChannelType type : ChannelType.values()) {

			AttributeCategory category = null;

			switch (type) {

			case EMAIL:
				defaultEmailAttrId = favorite.getDefaultEmailAttributeIdOrN1();
				category = AttributeCategory.EMAIL;
				break;
			case SMS:
				defaultSmsAttrId = favorite.getDefaultSMSAttributeIdOrN1();
				category = AttributeCategory.PHONE;
				break;
			case PHONE:
				defaultPhoneAttrId = favorite.getDefaultPhoneAttributeIdOrN1();
				category = AttributeCategory.PHONE;
				break;

			}

			// setting favorite icon
			List<ComplexAttribute> cList = attributeStore
					.getAttributes(category);

			// Each attribute is compared against all three default ids, not only the current
			// channel's. Example: with email default 7, the EMAIL pass sets isEmailFav and
			// isFavorite on attribute 7.
			if (cList != null)
				for (ComplexAttribute attribute : cList) {
					long id = attribute.getAttributeId();

					if (id == defaultSmsAttrId) {
						attribute.isTextFav = true;
						attribute.isFavorite = true;
					}

					if (id == defaultPhoneAttrId) {
						attribute.isPhoneFav = true;
						attribute.isFavorite = true;
					}

					if (id == defaultEmailAttrId) {

						attribute.isEmailFav = true;
						attribute.isFavorite = true;
					}
				}
		}

	}

	public void refresh() {
		(adapter).notifyDataSetChanged();
	}

}
