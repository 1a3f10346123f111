/*
 * Builds and filters the list of AppEntry objects shown for a ListMode, and fills in who posted
 * each AppSubItem. setApplications wraps each non-null RApplication in an AppEntry that shares one
 * feedArgs map, then marks the data loaded. collectItems either asks DirectoryFacade which entries
 * are related and marks those visible, or returns the entries already visible and not hidden. The
 * static resolvePostingInfo resolves each sub-item's posting group, contact and group name through
 * ContactFacade, creating Recruit placeholders in a map the caller owns when no contact exists.
 * attachData links sub-items back to their entry.
 */
package app.directory2;

import app.helpers.ContactFacade;
import app.helpers.DirectoryFacade;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AppListManager {

	public enum ListMode{
		Feed,
		Calendar,
		CheckIn,
		CheckInAdmin,
	}
	
	protected ListMode mode;
	
	private Long groupId = null; 
	private List<AppEntry> items;
	private Queue<String> pending = null;
	
	/**
	 * Data(applications) loaded
	 */
	private boolean loaded = false;
	
	/**
	 * helper method, finds recruit or creates and inserts new one if it is not found
	 * @param existingRecruits -- map[GroupId][ExtContactId]
	 * @param extContactId
	 * @param extGroupId 
	 * @param groupId 
	 * @return recruit
	 */
	private static Recruit getOrCreateRecruit(Map<Long, Map<String, Recruit>> existingRecruits, 
            String extContactId, 
            String extGroupId, 
            Long groupId){
		
		Recruit tmpRecruit = null;
		// Lookup has two levels: groupId selects the inner map and extContactId selects the
		// recruit. A missing inner map is created and stored right away, so the caller's map is
		// changed and later calls for the same group reuse it.
		Map<String, Recruit> recruitsPerGroup = existingRecruits.get(groupId);
		if(recruitsPerGroup!=null){		
            tmpRecruit = recruitsPerGroup.get(extContactId);
        }else{
        	recruitsPerGroup = new HashMap<String, Recruit>();
        	existingRecruits.put(groupId, recruitsPerGroup);        			        	
        }
		
        //recruit was not found, insert new one
        if(tmpRecruit==null){
        	// The new Recruit is keyed by extContactId only. Example: two calls with contact "c1"
        	// and group 5 create it once and then return the same instance.
        	tmpRecruit = new Recruit();   
        	tmpRecruit.setExtContactId(extContactId);
        	tmpRecruit.setExtGroupId(extGroupId);
            tmpRecruit.setGroupId(groupId);
            
        	recruitsPerGroup.put(extContactId, tmpRecruit);
        }
        
        return tmpRecruit;
	}
	
	/**
	 * For every sub-item, sets postedGroupId to the application's group, then replaces it when the
	 * item's external group id has a mapping. Items with a poster id also get postedContactId and
	 * a loaded contact. A null content list does nothing, and application is dereferenced for
	 * every item.
	 */
	public static void resolvePostingInfo(Long postedGroupId, String postedGRName, List<AppSubItem> content, 
			RApplication application, Map<Long, Map<String, Recruit>> recruitsMap){
		// Loaded lazily from ContactFacade at the first item that names an external group; a
		// non-null result is reused for later items in the same call.
		Map<String, Long> externalGRMappings = null;
		if(content!=null){	
        	for(AppSubItem customItem:content){
            	
        		Recruit tmpRecruit; 
        		
            	customItem.setPostedGroupId(application.getGroupID());
            	
            	//load contact information and group information;
            	//NOTE:We associate group name or by group id and loaded based on this association                	
            	if (customItem.getPostedbyId() != null) {    
            		if (customItem.getPostedToExtGroupId() != null) {                                                
                        if(externalGRMappings==null){
                            externalGRMappings =  ContactFacade.getContactIds(application.getGroupID()); 
                        }                                                     
                        
                        //found external id for group
                        Long externalGroupId = externalGRMappings.get(customItem.getPostedToExtGroupId());
                        
                        // Mapping found: the poster is looked up inside the external group, but
                        // updateContact still receives the application's group.
                        if (externalGroupId!=null) {
                            customItem.setPostedGroupId(externalGroupId);
                            Long postedContactId = ContactFacade.findContactId(customItem.getPostedbyId(), externalGroupId);
                            customItem.setPostedContactId(postedContactId);
                            IContact postedContact = ContactFacade.updateContact(postedContactId, customItem.getPostedbyId(), application.getGroupID());
                            // When updateContact yields no contact, a Recruit for the poster,
                            // stored under the application's group, becomes the loaded contact
                            // instead.
                            if(postedContact==null){
                                tmpRecruit = getOrCreateRecruit(
                                		recruitsMap,  
                                		customItem.getPostedbyId(), 
                                		application.getExtGroupID(), 
                                		application.getGroupID());                                       
                                customItem.setPostLoadedContact(tmpRecruit);
                            }else{
                                customItem.setPostLoadedContact(postedContact);
                            }
                        }else {
                        	// No mapping for this external id: the item falls back to the
                        	// application's group. The group-name lookup after this branch then
                        	// receives a null group id.
                        	customItem.setPostedGroupId(application.getGroupID());
                        	Long postedContactId = ContactFacade.findContactId(customItem.getPostedbyId(), application.getGroupID());
                        	customItem.setPostedContactId(postedContactId);
                                                            
                        	IContact postedContact = ContactFacade.updateContact(postedContactId, customItem.getPostedbyId(), application.getGroupID());
                        	if(postedContact==null){
                        		tmpRecruit = getOrCreateRecruit(
                        				recruitsMap,
                                		customItem.getPostedbyId(), 
                                		application.getExtGroupID(), 
                                		application.getGroupID());                                       
                        		customItem.setPostLoadedContact(tmpRecruit);
                        	}else{
                        		customItem.setPostLoadedContact(postedContact);
                        	}
                        	
                        }                                                
                        
                        //load group name
                        resolveGroupName(customItem, externalGroupId);
                        
            		}else {                        		
            			// Poster known but no external group: the item stays in the application's
            			// group and the poster is resolved there.
            			customItem.setPostedGroupId(application.getGroupID());
                          
                        Long postedContactId = ContactFacade.findContactId(customItem.getPostedbyId(), application.getGroupID());
                        customItem.setPostedContactId(postedContactId);
                        
                        IContact postedContact = ContactFacade.updateContact(postedContactId, customItem.getPostedbyId(), application.getGroupID());
                        if(postedContact==null){
                             tmpRecruit = getOrCreateRecruit(
                            		 recruitsMap,
                                    customItem.getPostedbyId(), 
                                    application.getExtGroupID(),
                                    application.getGroupID());                                       
                             customItem.setPostLoadedContact(tmpRecruit);
                        }else{
                             customItem.setPostLoadedContact(postedContact);
                        }                        
            		}
            	} else {                		
            		//resolve names

            		if (customItem.getPostedToExtGroupId() != null) {
		                // No poster id: only the group name and group id are resolved, and only
		                // when the item names an external group. postedContactId and the loaded
		                // contact are not set here.
		                if(externalGRMappings==null){
		                    externalGRMappings =  ContactFacade.getContactIds(application.getGroupID()); 
		                }
		                
		                //there can be no mapping on device
		                if(externalGRMappings!=null){
			                //find group id by external group id
			                Long externalGroupId = externalGRMappings.get(customItem.getPostedToExtGroupId());
			                // The name is resolved even when the mapping has no entry and the id
			                // is null. In that case postedGroupId keeps the application's group
			                // set earlier.
			                resolveGroupName(customItem, externalGroupId);
			
			                if (externalGroupId != null) {
			                	customItem.setPostedGroupId(externalGroupId);
			                }                                            	
		                }                                       
            		}
            	}
            }	
        }    	
	}
	
	/**
	 * Replaces items only when applications is non-empty. With null or an empty list the previous
	 * items stay, yet loaded is still set. Example: [a, null, b] gives two entries that share
	 * feedArgs.
	 */
	public void setApplications(List<RApplication> applications, ListMode mode, Map<String, String> feedArgs) {
		this.mode = mode;
		
		if(applications!=null&&applications.size()>0){
			this.items = new ArrayList<AppEntry>(applications.size());
	        for(RApplication app: applications){
	        	if (app != null) {
	        		AppEntry item = new AppEntry(app.getApplicationId(), feedArgs);
	        		item.viewerXmlUrl = app.getViewer_xml_url();
	        		item.application = app;
	        		items.add(item);
	        	}
	        }
		}

        //mark data as loaded
        synchronized(this){
            loaded = true;
        }		
	}
	
	/**
	 * On a refresh, returns the entries whose applicationId is among DirectoryFacade's related ids
	 * and marks them visible, ignoring hidden; entries not returned keep their old flag. Otherwise
	 * returns the visible, non-hidden entries. Results follow items order, and the break keeps
	 * each entry from being added twice.
	 */
	public List<AppEntry> collectItems(boolean isRefresh){
		List<AppEntry> ret = new ArrayList<AppEntry>(items!=null?items.size():1);
		
		//get related apps of all applications
		if(items!=null&&items.size()>0&&isRefresh){
			Long[] ids = new Long[items.size()];
			int i=0;
			for(AppEntry entry: items){
				ids[i] = entry.applicationId;
				i++;
			}
			
			//retrieve related apps
			Long[] relatedIds = DirectoryFacade.getRelatedIds(ids);
							
			// Example: item ids 1, 2, 3 with related ids {3, 1} give [1, 3], both marked visible;
			// 2 is left out.
			if(relatedIds.length>0){
                for (AppEntry item : items) {
                    for (Long relatedId : relatedIds) {
                        if (item.applicationId.equals(relatedId)) {
                            item.visible = true;
                            ret.add(item);
                            break;
                        }
                    }
                }
            }
		}
		
		//if not refresh then add to new list items that are already visible and not hidden;
		if(items!=null&&!isRefresh){
			for(AppEntry entry :items){
				if(!entry.hidden && entry.visible){
					ret.add(entry);
				}
			}
		}
		return ret;
	}

	/**
	 * After this, a non-refresh collectItems returns every entry that is not hidden.
	 */
	public void markAllVisible() {
		if (items != null) {
			for (AppEntry entry : items) {
				entry.visible = true;
			}
		}
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	/**
	 * Sets postedToGroupName from the group id if the item has no group name
	 * @param item
	 * @param externalGroupId
	 */
	private static void resolveGroupName(AppSubItem item, Long externalGroupId){
        
		// ContactFacade.getContactName receives whatever id the caller passes, and
		// resolvePostingInfo can pass null.
		if (item.getPostedToGroupName() == null) { 
			item.setPostedToGroupName(ContactFacade.getContactName(externalGroupId));

		}else{
			// keep the specified group name
			item.setPostedToGroupName(item.getPostedToGroupName());
		}
	}

    /**
     * Gives each sub-item its own ItemData built from the same entry. The entry's application, id
     * and label are read at this moment, so reassigning them later is not seen. A null list is
     * ignored.
     */
    public static void attachData(List<AppSubItem> content, AppEntry data)
    {
        if(content!=null){
            for(AppSubItem customItem:content){
                customItem.setData(new ItemData(data));
            }
        }
    }
}
