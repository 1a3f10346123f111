/*
 * Wraps one application for a list with its sub-items, shared options and display flags. Both
 * getters use the entry's own applicationId or viewerXmlUrl first, fall back to the wrapped
 * application, and return null when neither is set.
 */
package app.directory2;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import java.util.List;
import java.util.Map;

public class AppEntry{
	
    public RApplication application;
	public List<AppSubItem> subItems;
	public Map<String, String> options;
	
	public String viewerXmlUrl;
	public Long applicationId;
	public String label;
	/**
	 * Read directly by AppListManager.collectItems, which keeps only visible entries that are not
	 * hidden.
	 */
	boolean hidden;
	boolean visible;
	
	public AppEntry(Long applicationId, Map<String, String> options) {
		super();
		this.applicationId = applicationId;
		this.options = options;
	}
	
	public Long getApplicationId() {
		Long appId = applicationId;
		if (appId == null) {
			if (application != null) {
				appId = application.getApplicationId();
			} else {
				appId = null;
			}
		}
		return appId;
	}
	
	public String getViewerXmlUrl() {
		String url = viewerXmlUrl;
		if (url == null) {
			if (application != null) {
				url = application.getViewer_xml_url();
			} else {
				url = null;
			}
		}
		return url;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;		
	}
}
