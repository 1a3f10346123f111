/*
 * Classifies URLs as a Facebook app, a Facebook link, a file or a web link, and maps file
 * extensions to FILE_TYPE values. itemTypeOf parses the URL and treats it as a file only when it
 * ends in a dot plus three or four word characters that the extension table knows.
 * extensionForType and fileTypeOf take the text after the last dot for file items. Lookups ignore
 * case and fall back to FILE_TYPE.OTHER.
 */
package app.directory2;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem.FILE_TYPE;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem.ITEM_TYPE;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileTypeMapper {

	//map file extensions  
	static Map<String, FILE_TYPE> extensionTypes = new HashMap<String, FILE_TYPE>();
	
	 static {
	    	// Keys are lower case: pptx shares PPT, while xlsx and docx get their own types.
	    	// Lookups compare case-insensitively, so "PDF" matches too.
	    	extensionTypes.put("pdf", FILE_TYPE.PDF);
	    	extensionTypes.put("ppt", FILE_TYPE.PPT);
	    	extensionTypes.put("pptx", FILE_TYPE.PPT);
	    	extensionTypes.put("xls", FILE_TYPE.XLS);
	    	extensionTypes.put("xlsx", FILE_TYPE.XLSX);
	    	extensionTypes.put("doc", FILE_TYPE.DOC);
	    	extensionTypes.put("txt", FILE_TYPE.TXT);
	    	extensionTypes.put("docx", FILE_TYPE.DOCX);
	    	extensionTypes.put("odt", FILE_TYPE.ODT);
	    }
	
	public static String resolveExtension(String url) {
		ITEM_TYPE type = itemTypeOf(url);
		return extensionForType(url, type);
	}
	
	/**
	 * Resolve file extension for a given url and ITEM_TYPE
	 */
	public static String extensionForType(String url, ITEM_TYPE type) {
		String ext = null;
		if (ITEM_TYPE.FILE.equals(type)) {
			ext =  extractExtension(url);
		}
		return ext;
	}
	
	/**
	 * Get file type from the name in url
	 */
	public static FILE_TYPE fileTypeOf(String name) {
		
		String fileExt = resolveExtension(name);
		
		if (fileExt != null) {
			return lookupFileType(fileExt);
		} else {
			return null;
		}
	}
	
	public static ITEM_TYPE itemTypeOf(String url) {

		if (url == null)
			return null;

		ITEM_TYPE type = null;

		try {
			URI uri = new URI(url);
			boolean isFile = false;
			boolean isFacebookApp = false;
			boolean isFacebookLink = false;

			if ((uri.getPath() != null && uri.getPath().length() > 0)
					|| (uri.getQuery() != null && uri.getQuery().length() > 0)) {
				if (url.matches(".*\\.\\w{3,4}$"))
					if (!lookupFileType(extractExtension(url)).equals(
							FILE_TYPE.OTHER))
						isFile = true;
			}
			if (uri.getHost() != null
					&& uri.getHost().matches(".*apps.facebook.com.*")) {
				isFacebookApp = true;
			}
			if (uri.getHost() != null
					&& uri.getHost().matches(".*facebook.com.*")) {
				isFacebookLink = true;
			}

			if (isFacebookApp) {
				type = ITEM_TYPE.FB_APP;
			} else if (isFacebookLink && !isFile) {
				type = ITEM_TYPE.FB_LINK;
			} else if (isFile) {
				type = ITEM_TYPE.FILE;
			}

		} catch (URISyntaxException e) {
			return ITEM_TYPE.OTHER;
		}

		if (type == null) {
			type = ITEM_TYPE.WEB_LINK;
		}

		return type;
	}
	
	/**
	 * Returns the text after the last dot, or the whole string when there is no dot, because
	 * lastIndexOf gives -1 and substring then starts at 0. Example: "a/b.docx" gives "docx".
	 */
	private static String extractExtension(String url) {
		int ext = 0;
		String fileFormat = null;
		
		if (url != null) {
			ext = url.lastIndexOf('.');
			fileFormat =  url.substring(ext+1, url.length());
		}
		
		return fileFormat;
	}
	
	private static FILE_TYPE lookupFileType(String fileExt) {
		FILE_TYPE fileType = null;
		
		Iterator<String> keys = extensionTypes.keySet().iterator();
		
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equalsIgnoreCase(fileExt)) {
				fileType = extensionTypes.get(key);
			}
		}
		if (fileType == null) {
			return FILE_TYPE.OTHER;
		}
		return fileType;
	}
	
	/**
	 * Get file type from the url and ITEM_TYPE
	 * associated with it
	 */
	public static FILE_TYPE fileTypeOfItem(String url, ITEM_TYPE itemType) {
		FILE_TYPE type = FILE_TYPE.OTHER;
		
		if (ITEM_TYPE.FILE.equals(itemType)) {
			String fileExt = extractExtension(url);
			Iterator<String> keys = extensionTypes.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equalsIgnoreCase(fileExt)) {
					type = extensionTypes.get(key);
					break;
				}
			}
		}
		
		return type;
	}
}
