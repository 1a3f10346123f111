/*
 * Orders sub-items by name with null names last, relying on the null handling in
 * AppSubItemComparator.
 */
package app.directory2;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;

public class NameComparator extends AppSubItemComparator {

	@Override
	protected int compareItems(AppSubItem lhs, AppSubItem rhs) {
		return compareByName( lhs,  rhs);		 
	}
	
	
}
