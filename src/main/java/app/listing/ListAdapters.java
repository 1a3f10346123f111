/*
 * Builds composite list adapters for the profile, privacy, position and group screens, and swaps
 * fragments into the content frame. Each setup method creates a ContactAdapter and appends header
 * views and child adapters in display order, so the order of the addView and addAdapter calls is
 * the order in which rows appear. It then hands the result to the fragment or its ListView. Some
 * sections pull extra data from shared sources: the current user cached in DCApplication,
 * FeatureQueries, the DataListCache of new spots, and GroupQueries subgroup lookups. The replace
 * methods wrap a FragmentTransaction on R.id.content_frame and differ in their animations and in
 * whether the fragment back stack or a separate FragmentStack records the change.
 */
package app.listing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.helpers.AttributeQuery;
import app.helpers.DataListCache;
import app.helpers.GroupQueries;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupHomeFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.ProfileFragment;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import attributes.AttributeContainer;
import records.AttributeRow;
import model.CachedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.contacts.FragmentStack;

import app.core.FeatureQueries;

import alert.ui.AttributeAdapter;
import alert.ui.ContactAdapter;
import alert.ui.ElementAdapter;
import alert.ui.GroupJoinAdapter;
import alert.ui.GroupListAdapter;
import alert.ui.PrivacyOptionsAdapter;
import alert.ui.SectionListAdapter;

import interfaces.ActivityCallbacks;

/**
 * Contains the methods necessary to populate list views with data objects and
 * assign actions to them.
 * 
 * 
 */
@SuppressLint("InflateParams")
public class ListAdapters {

	/**
	 * Populates the list for display of a user's fields
	 * 
	 * @param userContainers
	 *            Data containing user's fields
	 * @param relatedGroups
	 *            Related groups
	 * @param groupAttributes
	 *            Attributes associated with groups
	 */
	public static void setupContactList(ProfileFragment fragment, final List<AttributeContainer> userContainers, final List<Group> relatedGroups,
			final Map<String, Boolean> groupAttributes) {

		// One composite adapter collects the attribute rows and the optional groups section, and
		// nothing is shown until it is set on the fragment at the end.
		ContactAdapter contactAdapter = new ContactAdapter();

		LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
		List<AttributeContainer> containers = userContainers;

		// attempt loading cached data.
		ContactAndProps cap = DCApplication.getInstance().getCurrentUser();

		// Falls back to the cached current user's containers only when the caller passed null or
		// an empty list, so a non-empty argument always wins.
		if (cap != null && (containers == null || containers.size() == 0)) {
			containers = cap.getAttributeContainers();
		}

		if (containers != null) {

			String name = "";

			for (AttributeContainer ac : containers) {

				List<ComplexAttribute> attrs = ac.attributes;
				if (attrs != null && attrs.size() > 0) {

					for (ComplexAttribute attr : attrs) {

						// Each attribute gets its own single-item AttributeAdapter, so a container
						// holding three attributes adds three child adapters.
						List<ComplexAttribute> clist = new ArrayList<ComplexAttribute>();
						clist.add(attr);

						// Track the current header name
						if (!ac.category.equalsIgnoreCase(name)) {
							name = ac.category;
						}

						contactAdapter.addAdapter(new AttributeAdapter(fragment.getActivity(), R.layout.contact_attribute_item, clist, groupAttributes));

					}

				}
			}
		}

		// The spots header and group list are added only when there is at least one related group,
		// so an empty list adds no header.
		if (relatedGroups != null && relatedGroups.size() > 0) {

			// Inflated with no parent because the view is handed to the composite adapter rather
			// than attached here.
			View v = inflater.inflate(R.layout.border_contact, null);
			((TextView) v.findViewById(R.id.alpha_contact)).setText(fragment.getResources().getString(R.string.separator_spots));
			contactAdapter.addView(v);

			contactAdapter.addAdapter(new GroupListAdapter(fragment.getActivity(), false, relatedGroups, R.layout.group_toplevel_item, R.layout.group_toplevel_item));
		}

		fragment.setListAdapter(contactAdapter);
	}

    /**
     * Setup position list for profile fragment
     */
	public static void setupPositionList(final ListFragment fragment, final List<AttributeContainer> userContainers, final List<Group> relatedGroups, final Map<String, Map<String, List<String>>> groupAttributes) {

		// Unlike setupContactList, this method has no fallback to the cached user and adds one
		// adapter per container that holds all of its attributes, passing null for the group
		// attributes.
		ContactAdapter contactAdapter = new ContactAdapter();

		LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
		List<AttributeContainer> containers = userContainers;

		if (containers != null) {
			for (AttributeContainer ac : containers) {

				List<ComplexAttribute> attrs = ac.attributes;
				if (attrs != null && attrs.size() > 0) {
					contactAdapter.addAdapter(new AttributeAdapter(fragment.getActivity(), R.layout.contact_attribute_item, attrs, null));
				}
			}
		}

        // spot group list
        Set<String> showPositionGroupId = FeatureQueries.getShowPositionGroupIds();
        // The positions section needs at least one group id from FeatureQueries and a non-empty
        // attribute map; otherwise neither the header nor any section is added.
        if (showPositionGroupId.size() > 0 && groupAttributes != null && groupAttributes.size() > 0) {
			View v = inflater.inflate(R.layout.border_contact, null);
            ((TextView) v.findViewById(R.id.alpha_contact)).setText(fragment.getResources().getString(R.string.contact_separator_positions));
            contactAdapter.addView(v);

            // The keys are copied to an array and sorted so that sections appear in lexical key
            // order rather than in the map's iteration order.
            String[] keys = new String[groupAttributes.size()];
            groupAttributes.keySet().toArray(keys);
            Arrays.sort(keys);

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                // Only keys whose id part is in the shown set get a section, e.g. the key
                // "Area##42" is kept when the set holds "42". A key without "##" yields null and
                // is skipped unless the set holds null.
                if (showPositionGroupId.contains(extractId(key))) {
                    contactAdapter.addAdapter(new SectionListAdapter(fragment.getActivity(), groupAttributes.get(key), R.layout.contact_positions_item));
                }
			}
        }


		fragment.setListAdapter(contactAdapter);
	}

	/**
	 * Populates the list with an overview of group membership and sync options
	 * for the groups
	 * 
	 * @param ctx
	 *            Application context
	 * @param relatedGroups
	 *            Related groups
	 */
	public static void setupPrivacyList(final ProfileFragment fragment, final List<Group> relatedGroups, final Context ctx) {

		// Final because the click listener below reads items back from the same adapter.
		final ContactAdapter contactAdapter = new ContactAdapter();

		LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The directory and calendar privacy sections are shown only when the application enables
		// privacy options, and the spots section follows either way.
		if (DCApplication.getInstance().showPrivacyOptions()) {
			View view = layoutInflater.inflate(R.layout.border_contact, null);
			((TextView) view.findViewById(R.id.alpha_contact)).setText(fragment.getString(R.string.separator_privacy_options));
			contactAdapter.addView(view);

			contactAdapter.addAdapter(new PrivacyOptionsAdapter(fragment.getActivity(), PrivacyOptionsAdapter.PrivacyMode.Directory));

			view = layoutInflater.inflate(R.layout.border_contact, null);
			((TextView) view.findViewById(R.id.alpha_contact)).setText(fragment.getString(R.string.separator_calendar_privacy));
			contactAdapter.addView(view);

			contactAdapter.addAdapter(new PrivacyOptionsAdapter(fragment.getActivity(), PrivacyOptionsAdapter.PrivacyMode.Calendar));

		}

		View v = layoutInflater.inflate(R.layout.border_contact, null);
		((TextView) v.findViewById(R.id.alpha_contact)).setText(fragment.getResources().getString(R.string.separator_spots));
		contactAdapter.addView(v);

		contactAdapter.addAdapter(new GroupListAdapter(fragment.getActivity(), true, relatedGroups, R.layout.group_edit_item));

		// New spots are appended after the spots list and before the adapter is set, so they
		// scroll as part of the same list.
		addNewSpotsSection(layoutInflater, fragment, contactAdapter);

		fragment.setListAdapter(contactAdapter);

		// Actions
		fragment.getListView().setOnItemClickListener(new OnItemClickListener() {

			/**
			 * {@inheritDoc}
			 * 
			 * Opens group edit screen w/ selected group
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a fragment controller there is nowhere to push the group screen, so the
				// click is ignored.
				if (fragment.getFragmentController() == null) {
					return;
				}

				// The position is shifted down by one before the adapter lookup, e.g. a click at
				// list position 5 reads adapter item 4. Only Group items open a screen; header
				// views and privacy rows do nothing.
				position = position - 1;
				if (contactAdapter.getItem(position) instanceof Group) {
					final Group g = (Group) contactAdapter.getItem(position);

					GroupFragment gf = GroupFragment.newInstance(g.getGroupId(), g.getName());
					fragment.getFragmentController().replaceFragment(gf, gf.getName());
				}
			}
		});
	}
	

	/**
	 * Appends a header and a GroupJoinAdapter for the cached new spots, and adds nothing when the
	 * cache returns null or an empty list. The header text comes from the application's resources
	 * rather than the fragment's.
	 */
	private static void addNewSpotsSection(LayoutInflater layoutInflater, ProfileFragment fragment, ContactAdapter contactAdapter) {
		// NEW SPOTS section
		final List<CachedItem> newSpots = DataListCache.loadAll();
		if (newSpots == null || newSpots.size() == 0) {
			return;
		}
		
		View v = layoutInflater.inflate(R.layout.border_contact, null);
		((TextView) v.findViewById(R.id.alpha_contact)).setText(DCApplication.getInstance().getResources().getString(R.string.new_spots_label));
		contactAdapter.addView(v);

		contactAdapter.addAdapter(new GroupJoinAdapter(fragment.getActivity(), R.layout.group_edit_new_spot_item, newSpots, fragment));
		
	}

    /**
     * Setup private group details list
     */
	public static void setupPrivateGroups(GroupFragment fragment, final List<AttributeRow> elements, Resources resources, final AttributeQuery attributeQuery) {
		
		// With no rows nothing is built, and the fragment's current adapter is left unchanged.
		if(elements == null || elements.size() == 0) {
			return;
		}
		
		Context ctx = fragment.getActivity();
		
		final ContactAdapter contactAdapter = new ContactAdapter();
		
		LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.private_group_separator, null);
		((TextView) v.findViewById(R.id.group_name)).setText(elements.get(0).groupName);
		contactAdapter.addView(v);

		// Each row gets its own single-item ElementAdapter, and all of them share the same
		// attributeQuery.
		for(final AttributeRow row : elements) {
			final List<AttributeRow> rowList = new ArrayList<AttributeRow>();
			rowList.add(row);
			contactAdapter.addAdapter(new ElementAdapter(fragment, R.layout.private_group_item, rowList, attributeQuery));
		}

		
		fragment.setListAdapter(contactAdapter);
	}

	/**
	 * Setup group contact listing for display
	 * 
	 * @param groups
	 *            Group list
	 * @param itemLayout
	 *            Layout for each item in the group
	 */
	public static void setupGroupList(final ListFragment fragment, final int itemLayout, Group currentGroup, List<Group> groups) {

		Resources resources = fragment.getActivity().getResources();
		LayoutInflater layoutInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ContactAdapter contactAdapter = new ContactAdapter();
		
		
		boolean homeFragment = (fragment instanceof GroupHomeFragment);

		if (groups != null && groups.size() > 0) {
			// With a current group, the list is one header plus all groups in a single adapter.
			// This branch casts the fragment to GroupHomeFragment and titles the header with that
			// fragment's group name rather than with currentGroup, so callers passing a current
			// group must pass that fragment type.
			if(currentGroup != null) {
				View v = layoutInflater.inflate(R.layout.list_item_separator, null);
				((TextView) v.findViewById(R.id.item_title)).setText(resources.getString(R.string.group_home_list) + " " + ((GroupHomeFragment) fragment).getGroup().getName());
				contactAdapter.addView(v);
				contactAdapter.addAdapter(new GroupListAdapter(fragment.getActivity(), true, groups, itemLayout));
			} else {
			for (Group g : groups) {
				
				// fromParent is true whenever more than one group is given, and the same value is
				// used for every group in the loop.
				boolean fromParent = groups.size() > 1;
				List<Group> currentGroups = GroupQueries.getSubGroups(g.getGroupId(), fromParent);
				// A group without subgroups gets a coloured header and a placeholder line. The
				// line reads as a please-wait message while a sync is running and as a no-groups
				// message otherwise, and its text is set only once, when the list is built.
				if(currentGroups == null || currentGroups.size() == 0) {
					View v = layoutInflater.inflate(R.layout.list_item_separator_colored, null);
					((TextView) v.findViewById(R.id.item_title)).setText(resources.getString(R.string.group_home_list) + " " + g.getName());
					contactAdapter.addView(v);
					
					v = layoutInflater.inflate(R.layout.list_item_separator2, null);
					final TextView tv = ((TextView) v.findViewById(R.id.item_title));
					
					if(SyncHelper.isSyncRunning(fragment.getActivity())) {
						tv.setText(resources.getString(R.string.sync_please_wait));
					} else {
						tv.setText(resources.getString(R.string.groups_no_groups));
					}
					
					
					contactAdapter.addView(v);
					
				} else {
					// Per-group headers appear only when there are several groups, so a single
					// group's subgroups are shown directly without a title.
					if(groups.size() > 1) {
						View v = layoutInflater.inflate(R.layout.list_item_separator_colored, null);
						((TextView) v.findViewById(R.id.item_title)).setText(resources.getString(R.string.group_home_list) + " " + g.getName());
						contactAdapter.addView(v);
					}
					
					contactAdapter.addAdapter(new GroupListAdapter(fragment.getActivity(), false, currentGroups, itemLayout, R.layout.group_sub_item_mc));
				}
			}
			}
		}

		// Unlike the other setup methods, this one sets the adapter straight on the ListView. The
		// android.R.id.empty view from the fragment's layout is shown whenever the adapter has no
		// rows, e.g. when groups is null or empty.
		ListView listView = fragment.getListView();
		listView.setAdapter(contactAdapter);
		listView.setEmptyView(fragment.getView().findViewById(android.R.id.empty));
	}

	/**
	 * Replace Activity fragment and add it to the backstack
	 * 
	 * @param f
	 *            New fragment
	 * @param manager
	 *            Activity fragment manager
	 * @param title
	 *            Title of new fragment for activity title to be set to
	 */
	public static void replaceFragment(Fragment f, final FragmentManager manager, final String title, final ActivityCallbacks onFragmentSet) {
		// Replaces whatever occupies R.id.content_frame. The title serves as both the fragment tag
		// and the back stack entry name, so pressing back restores the previous screen.
		FragmentTransaction fragmentTx = manager.beginTransaction();
		// The four animators apply, in order, to enter, exit, pop enter and pop exit.
		fragmentTx.setCustomAnimations(R.animator.activity_open_enter, R.animator.activity_open_exit, R.animator.activity_close_enter, R.animator.activity_close_exit);
		fragmentTx.replace(R.id.content_frame, f, title);
		fragmentTx.addToBackStack(title);
		// commit schedules the transaction rather than running it immediately.
		fragmentTx.commit();
	}

	/**
	 * Replace Activity fragment without adding to backstack (Used for
	 * navigation) The fragment will be added to the backstack if addToBackStack
	 * is true
	 * 
	 * @param f
	 *            New fragment
	 * @param manager
	 *            Activity fragment manager
	 * @param title
	 *            Title of new fragment for activity title to be set to
	 */
	public static void replaceFragmentAnimated(Fragment f, final FragmentManager manager, final String title, final boolean anim, final boolean addToBackStack) {
		FragmentTransaction fragmentTx = manager.beginTransaction();
		
		// When anim is true, the forward transition has no animation (0, 0) and only the pop
		// transitions fade; when anim is false, both directions fade.
		if(anim) {
			fragmentTx.setCustomAnimations(0, 0, R.animator.fade_in_pop, R.animator.fade_out_pop);	
		}else {
			fragmentTx.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in_pop, R.animator.fade_out_pop);
		}
		
		
		fragmentTx.replace(R.id.content_frame, f, title);
		// Without a back stack entry, pressing back will not return to the fragment being
		// replaced.
		if (addToBackStack)
			fragmentTx.addToBackStack(title);
		fragmentTx.commit();
	}
	
	/**
	 * Uses the same animation rule as replaceFragmentAnimated but never adds a back stack entry.
	 * The callback is pushed only when pushCallback is true and both onclose and stack are
	 * non-null, and the push happens before the commit.
	 */
	public static void replaceFragmentWithCallback(Fragment f, FragmentManager fragmentManager, String title, boolean anim, boolean pushCallback, FragmentStack stack, ActivityCallbacks onclose) {
		FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
		
		if(anim) {
			fragmentTx.setCustomAnimations(0, 0, R.animator.fade_in_pop, R.animator.fade_out_pop);	
		}else {
			fragmentTx.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in_pop, R.animator.fade_out_pop);
		}
		
		
		fragmentTx.replace(R.id.content_frame, f, title);
		// the close callback goes onto the given stack, not the fragment back stack
		if (pushCallback && onclose != null && stack != null)
		    stack.push(onclose);
		fragmentTx.commit();
	}

	/**
	 * Returns the text between the first and second "##", e.g. "Sales##17##x" and "Sales##17" both
	 * give "17". A header without "##" makes parts[1] throw, and a null header throws on split;
	 * both cases return null.
	 */
	private static String extractId(String header) {

		try {
			String[] parts = header.split("##");
			return parts[1];
		} catch (Exception e) {
			return null;
		}
	}
}
