/*
 * Splits a member change response into added, changed and deleted member sections through an int
 * state: 0 outside a section, and 1 to 3 inside one. Each section gets a fresh GroupMemberParser
 * with no listener, so all of that section's members stay in memory until it closes. On close, the
 * whole list goes to the GroupMemberListener as added, loaded or removed members, and the state
 * returns to 0.
 */
package api;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMemberAndProps;

import app.data.GroupMemberListener;

import java.util.List;

/**
 * Parser for the added, changed and deleted member sections of an xml response
 */
class GroupMembersChangeParser {
	private int state = 0;

	private GroupMemberParser currentMemberParser = null;
	private GroupMemberListener listener;

	GroupMembersChangeParser(GroupMemberListener listener) {
		this.listener = listener;
	}

	boolean endTag(String tagName, StringBuilder xmlBuffer) {
		if(state > 0
				&& state < 4) {
			int actionType = 0;
			if(tagName.equals("addedmembers")) {
				actionType = 1;
			}
			else if(tagName.equals("changedmembers")) {
				actionType = 2;
			}
			else if(tagName.equals("deletedmembers")) {
				actionType = 3;
			}

			if(actionType != 0) {
				if(currentMemberParser != null) {
					List<GroupMemberAndProps> memberList = currentMemberParser.getMembers();
					// A section that yields no member, or only members with negative ids, makes no
					// listener call.
					if(memberList != null && memberList.size() > 0) {
						switch(actionType) {
							case 1:
								listener.onMembersAdded(memberList);
								break;
							case 2:
								listener.onMembersLoaded(memberList);
								break;
							case 3:
								listener.onMembersRemoved(memberList);
								break;
						}
					}
				}
				state = 0;
				currentMemberParser = null;
				return true;
			}


			// Inside a section, every other end tag is handed to the member parser.
			if(currentMemberParser != null) {
				return currentMemberParser.endTag(tagName, xmlBuffer);
			}
		}
		return false;
	}

	boolean startTag(String tagName) {
		if(state == 0) {
			if(tagName.equals("addedmembers")) {
				state = 1;
			}
			else if(tagName.equals("changedmembers")) {
				state = 2;
			}
			else if(tagName.equals("deletedmembers")) {
				state = 3;
			}
			if(state > 0) {
				currentMemberParser = new GroupMemberParser();
			}
			// Outside a section, every start tag is claimed, even one that opens no section.
			return true;
		}
		else if (state > 0 && state < 4) {
			if(currentMemberParser != null) {
				return currentMemberParser.startTag(tagName);
			}
			return true;
		}
		return false;
	}

}
