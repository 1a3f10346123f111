/*
 * Tracks which section of a group change response is open through an int state: 0 outside any
 * section, 1 for added groups, 2 for changed groups and 3 for deleted groups. Inside sections 1
 * and 2, each group element gets a fresh GroupSnapshot filled by a GroupXmlParser; on close, it is
 * inserted or updated through the ProfileSynchronizer. In section 3, group ids are collected and
 * deleted in one call when the section closes. startTag and endTag must be called in document
 * order, since each relies on state the other sets.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import app.directory.ProfileSynchronizer;

/**
 * Parser for the added, changed and deleted group sections of an xml response
 */
class GroupChangesParser {
	private int state = 0;

	private GroupXmlParser currentGroupParser = null;
	private List<Long> deletedGroupIds = null;
	private GroupSnapshot currentGroup = null;
	private ProfileSynchronizer listener;

	GroupChangesParser(ProfileSynchronizer listener) {
		this.listener = listener;
	}

	boolean endTag(String tagName, StringBuilder xmlBuffer) {
		// Returns true only when a section closes. Group closes and deleted id values return
		// false, as do unhandled tags, while child tags of a group return what the GroupXmlParser
		// says.
		if(state > 0
				&& state < 4) {
			int actionType = 0;
			if(tagName.equals("addedgroups")) {
				actionType = 1;
			}
			else if(tagName.equals("changedgroups")) {
				actionType = 2;
			}
			else if(tagName.equals("deletedgroups")) {
				actionType = 3;
			}

			if(actionType != 0) {
				if(actionType == 3) { // deleted groups
					if(deletedGroupIds != null) {
						if(deletedGroupIds.size() > 0) {
							// Ids are sent only if at least one was read, so an empty section
							// makes no listener call.
							listener.deleteGroups(deletedGroupIds);
						}
					}
					deletedGroupIds = null;
				}

				state = 0;
				currentGroupParser = null;
				return true;
			}
            else if(state <  3) {
                if(tagName.equals("group")) {
                    // The snapshot is finished before it goes to the listener, and both references
                    // are then dropped so the next group starts clean.
                    currentGroupParser.finishParsing();
                    if (state == 1) {
                        listener.insertGroupData(currentGroup);
                    }
                    else if (state == 2) {
                        listener.updateGroupData(currentGroup);
                    }

                    currentGroupParser = null;
                    currentGroup = null;
                } else if (currentGroupParser != null) {
                    return currentGroupParser.endElement(tagName, xmlBuffer);
                }
            }
            else if(state == 3) {
                // Every non-closing end tag in the deleted section with non-empty text is parsed
                // as one id; non-numeric text makes Long.parseLong throw.
                String snapshot = xmlBuffer.toString();
                if(snapshot.length() > 0) {
                    deletedGroupIds.add(Long.parseLong(snapshot));
                }
			}
		}
		return false;
	}

	boolean startTag(String tagName) {
		if(state == 0) {
			if(tagName.equals("addedgroups")) {
				state = 1;
			}
			else if(tagName.equals("changedgroups")) {
				state = 2;
			}
			else if(tagName.equals("deletedgroups")) {
				state = 3;
			}
		}
		else if (state > 0 && state < 3) {
			if(tagName.equals("group")) {
				currentGroup = new GroupSnapshot();
				currentGroupParser = new  GroupXmlParser(currentGroup, false);
			}
			else if (currentGroupParser != null) {
				return currentGroupParser.startElement (tagName);
			}
		}
        else if(state == 3) {
            // The id list is created on the first groupid tag only, so later ids append to that
            // same list.
            if(tagName.equalsIgnoreCase("groupid") && deletedGroupIds == null) {
                deletedGroupIds = new ArrayList<Long>(10);
            }
        }
        else {
			return false;
		}
		return true;
	}

}
