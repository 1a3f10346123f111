/*
 * Static entry point for contact lookups and updates, with every call delegated to one shared
 * ContactRepository. The repository is created lazily on first use.
 */
package app.helpers;

import app.items.ContactRepository;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;

import java.util.Map;

public class ContactFacade {
	
	private static ContactRepository repository;

	public static IContact createContact(Long remoteUid, String nickname, Long firstBookId){
		return getRepository().createContact(remoteUid,nickname,firstBookId);
	}

	public static Long findContactId(final String domain, Long uid){
		return getRepository().findContactId(domain, uid);
	}

	public static IContact updateContact(Long remoteUid, String nickname, Long firstBookId){
		return getRepository().updateContact(remoteUid,nickname,firstBookId);
	}

	public static String getContactName(Long id){
		return getRepository().getContactName(id);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one repository instance.
	 */
	private static synchronized ContactRepository getRepository(){
		if (repository == null)
			repository = new ContactRepository();

		return repository;
	}

	public static Map<String, Long> getContactIds(Long groupId) {
		
		return getRepository().getContactIds(groupId);
	}
}
