/*
 * Snapshot of an AppEntry's application, id and label, taken at construction and attached to
 * sub-items by AppListManager.attachData.
 */
package app.directory2;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

public class ItemData {
	
	public RApplication application;
	public Long applicationId;
	public String label;
	
	public ItemData(AppEntry entry){
		application = entry.application;
		applicationId = entry.applicationId;
		label = entry.label;
	}
}
