package app.directory2;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;

import java.util.Comparator;

/**
 * Nulls sort after non-nulls. Two distinct non-null items go to compareItems, which subclasses
 * must override because the base version always throws.
 */
public class AppSubItemComparator implements Comparator<AppSubItem>{
	
	protected int compareByName(AppSubItem item1, AppSubItem item2){
		// Case-sensitive String order; null names sort last, and two null names compare equal.
		int ret = 0;
		String toCompare1 = item1.getName();
		String toCompare2 = item2.getName();
		if(toCompare1!=null&&toCompare2!=null){
			ret = toCompare1.compareTo(toCompare2);
		}else{
			//nulls will be at end
			if(toCompare1==null && toCompare2!=null){
				ret = 1;
			}
			if(toCompare1!=null &&toCompare2==null){
				ret = -1;
			}
		}
		return ret;
	}
	
	// subclasses define the ordering
	protected int compareItems(AppSubItem item1, AppSubItem item2){
		throw new NullPointerException();
	}
	
	@Override
	public int compare(AppSubItem lhs, AppSubItem rhs) {
		int ret = 0;
		
		if (lhs == null) {
			if (rhs == null) {
				// both are null.
				ret = 0;
			} else {
				// rhs is not null
				ret = 1;
			}
		} else {
			if (rhs == null) {
				// lhs is not null.
				ret = -1;
			} else {
				// none if them is null
				// same instance
				if(lhs == rhs){
					ret = 0;
				}else{
					ret = compareItems(lhs, rhs);				 
				}					
			}
		}				

		return ret;
	}
}
