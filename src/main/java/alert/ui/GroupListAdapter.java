/*
 * Shows groups as rows with a name, a member count for subgroups and an on/off Switch. With
 * topLevelOnly every row uses onLayoutRes and can be tapped. Otherwise the layout depends on
 * whether the group is on and whether it is top-level, and groups that are off cannot be tapped.
 * Flipping a switch updates the group, saves the state for it and its descendants in AppDatabase,
 * and asks the host ListScreen to refresh.
 */
package alert.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import app.callbacks.ListScreen;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
    private List<Group> groups; 
    private Context context;
    private boolean topLevelOnly;
    private int onLayoutRes;
    /**
     * Set only by the five-argument constructor and used for rows of enabled subgroups.
     */
    private int subItemLayoutRes;
    private LayoutInflater inflater;
    private ListScreen navController;
    /**
     * One recycle pool per view type 0 to 4, so a recycled view passed to getView always has the
     * layout of that row's type.
     */
    private static int VIEW_TYPE_COUNT = 5;
    
    public GroupListAdapter(Activity ctx, boolean t, List<Group> groups, int onLayoutRes) {
    	this.onLayoutRes = onLayoutRes;
    	this.groups = groups;
    	this.topLevelOnly = t;
    	this.context = ctx;
    	inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The activity must implement ListScreen; otherwise construction fails with a
    	// ClassCastException naming the activity.
    	try {
    	   this.navController = (ListScreen) ctx;
    	} catch (final ClassCastException e) {
    	   throw new ClassCastException(ctx.toString() + " should implement INavController interface");
    	}
    }    
    
    public GroupListAdapter(Activity ctx, boolean t, List<Group> groups, int onLayoutRes, int subItemLayoutRes) {
    	this.onLayoutRes = onLayoutRes;
    	this.subItemLayoutRes = subItemLayoutRes;
    	this.groups = groups;
    	this.topLevelOnly = t;
    	this.context = ctx;
    	inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	try {
    	   this.navController = (ListScreen) ctx;
    	} catch (final ClassCastException e) {
    	   throw new ClassCastException(ctx.toString() + " should implement INavController interface");
    	}
    }
    
	@Override
	public int getCount() {
		if(groups == null)
			return 0;
		else
			return groups.size();
	}

	@Override
	public Object getItem(int pos) {
		return groups.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0.
		return 0;
	}

	// 0: top level only, 1/2: enabled top/sub group, 3/4: disabled top/sub group
	@Override
	public int getItemViewType(int pos) {
		// A null top-level group id marks a top-level group; for example, an enabled subgroup
		// gives type 2 and a disabled top-level group gives type 3.
		Group group = groups.get(pos);

		if(topLevelOnly)
			return 0;

		if(group.isGroupOn()) {
			if ( group.getTopLevelGroupId() == null)
				return 1;
			else return 2;
		}
		else{
			if ( group.getTopLevelGroupId() == null)
				return 3;
			else return 4;
		}
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public boolean isEnabled(int position) {
		// In full mode a group that is off returns false, so the ListView ignores taps on it.
		if(topLevelOnly)
			return true;
		else return groups.get(position).isGroupOn();
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		  final Group item = groups.get(pos);
		  int t = getItemViewType(pos);
		
		  if (v == null) {
			  switch(t) {
			  	case 0: {
			  		// Inflating with a null root means the item layout's own root layout params
			  		// are not applied.
			  		v = inflater.inflate(onLayoutRes, null);
			  		break;
			  	}
			  	case 1: {
			  		v = inflater.inflate(onLayoutRes, null);
			  		break;
			  	}
				case 2: {
					v =  inflater.inflate(subItemLayoutRes, null);
					break;
				}
			  	case 3: {
			  		v = inflater.inflate(R.layout.group_toplevel_item_off, null);
			  		break;
			  	}
				case 4: {
					v = inflater.inflate(R.layout.group_toplevel_subitem_off, null);
					break;
				}
			  }
			  
		  }
		  
		  TextView tv = (TextView)v.findViewById(R.id.group_name);
		  // The null checks are there because the five layouts do not all contain the name, count
		  // and switch views.
		  if(tv != null) {
			  tv.setText(item.getName());
		  }
		  // Only subgroups, which have a top-level group id, show a member count.
		  if(item.getTopLevelGroupId() != null) {
			  TextView mc = (TextView)v.findViewById(R.id.member_count);
			  if(mc != null) {
				  mc.setText(String.valueOf(item.getMembersCount()));
			  }
		  }
		  Switch toggle = (Switch) v.findViewById(R.id.toggleGroup);
		  if(toggle != null) {
	    	  // The old listener is removed before setChecked, so setting the state of a recycled
	    	  // row does not fire the listener of the group it showed before.
	    	  toggle.setOnCheckedChangeListener(null);
	    	  toggle.setChecked(item.isGroupOn());
	    	  toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
						// The in-memory group is updated first, then the state is saved for the
						// group and its descendants, and onRefresh lets the host reload the list.
						item.setIsGroupOn(checked);
						AppDatabase.shared().groupModel().setIsOnForTopAndDescendants(item.getGroupId(), checked);
						navController.onRefresh();
					}
				});
	      }
		  return v;
	}
}
