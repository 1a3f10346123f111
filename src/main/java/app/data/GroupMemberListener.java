package app.data;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMemberAndProps;

import java.util.List;

/**
 * Listener for receiving group member list updates.
 *
 * <p>
 * Implementations are notified when group members are added, removed,
 * or when the initial member list is loaded.
 * </p>
 */
public interface GroupMemberListener {
    /**
     * Called when the initial member list is loaded or refreshed.
     *
     * @param members group members and associated properties.
     */
    void onMembersLoaded(List<GroupMemberAndProps> members);

    /**
     * Called when one or more members are added to the current group.
     *
     * @param members added group members and their properties.
     */
    void onMembersAdded(List<GroupMemberAndProps> members);

    /**
     * Called when one or more members are removed from the current group.
     *
     * @param members removed group members and their properties.
     */
    void onMembersRemoved(List<GroupMemberAndProps> members);
}
