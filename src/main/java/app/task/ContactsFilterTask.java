/*
 * Builds the id/label lists behind the contacts filters: groups always, and position groups and
 * position types when the contacts filter feature is on for the parent group. Each list is read
 * from the database, under the parent group or across all entries when no parent is given.
 * Position lists are then merged so that adjacent repeated labels share one comma-joined id, and
 * every list is prefixed with a "0"/"View All" entry. postResult sends the three pairs and the
 * feature flag, so it must follow runTask; the position pairs stay null when the feature is off.
 */
package app.task;

import android.util.Log;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IFilterItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.FeatureQueries;
import app.request.PairRequest;
import app.request.RequestType;

public class ContactsFilterTask extends BaseTask {
    private Long parentGroupId;
    private static String TAG = "GetContactsFilterDataFromDBAsyncCallable";
    private Pair<List<String>, List<String>> groupFilters;
    private Pair<List<String>, List<String>> positionTypeFilters;
    private Pair<List<String>, List<String>> positionGroupFilters;
    private boolean hasPositionFilters;

    public ContactsFilterTask(String taskName,
                              Long parentGroupId) {
        super(taskName);
        this.parentGroupId = parentGroupId;
    }

    private Pair <List<String>,List<String>> loadGroupFilters(){

        List<? extends IFilterItem> filterItems;
        if(parentGroupId != null){
            filterItems = AppDatabase.shared().groupModel().getGroupsByParentGroupId(parentGroupId);
        }else{
            filterItems = AppDatabase.shared().groupModel().getAllGroups();
        }
        return toFilterPair(filterItems);
    }

    /**
     * first holds filter ids and second holds labels at matching positions. Both are ArrayLists,
     * so the "View All" entry can be prepended later.
     */
    private Pair<List<String>, List<String>> toFilterPair( List<? extends IFilterItem> filterItems) {

        List<String> ids = new ArrayList<>();
        List <String> labels = new ArrayList<>();
        for(IFilterItem item : filterItems){
            ids.add(item.getFilterId());
            labels.add(item.getName());
        }
        return  Pair.create(ids,labels);
    }

    private Pair<List<String>, List<String>> loadPositionGroupFilters(){
        List<? extends IFilterItem> filterItems;
        if(parentGroupId != null){
            filterItems = AppDatabase.shared().positionGroupModel().getPositionGroupsByGroupId(parentGroupId);
        }else{
            filterItems = AppDatabase.shared().positionGroupModel().getPositionGroups();
        }
        return toFilterPair(filterItems);
    }

    private Pair<List<String>, List<String>> loadPositionTypeFilters(){
        List<? extends IFilterItem> filterItems;
        if(parentGroupId != null){
            filterItems = AppDatabase.shared().positionTypeModel().getPositionTypesByGroupId(parentGroupId);
        }else {
            filterItems = AppDatabase.shared().positionTypeModel().getPositionTypes();
        }
        return toFilterPair(filterItems);
    }

    @Override
    public void postResult() {
        PairRequest result =  new PairRequest(receiver,getTaskName(), RequestType.ContactsFiltersQuery, success,
                groupFilters,
                positionGroupFilters,
                positionTypeFilters,
                this.hasPositionFilters);
        dispatcher.dispatch(result);
    }

    @Override
    protected void runTask() {
        success = false;
        // The flag is read outside the try, so it is set even when loading fails.
        hasPositionFilters = FeatureQueries.isContactsFilterEnabled(parentGroupId);
        try {
            groupFilters = loadGroupFilters();
            // Group filters are not merged, so repeated group names keep separate entries.
            groupFilters.first.add(0, "0");
            groupFilters.second.add(0, "View All");
            if(hasPositionFilters) {
                positionGroupFilters = loadPositionGroupFilters();
                positionTypeFilters = loadPositionTypeFilters();

                // Merging happens before "View All" is inserted, so the "0" entry is never joined
                // with a real one.
                mergeDuplicates(positionGroupFilters);
                positionGroupFilters.first.add(0, "0");
                positionGroupFilters.second.add(0, "View All");

                mergeDuplicates(positionTypeFilters);
                positionTypeFilters.first.add(0, "0");
                positionTypeFilters.second.add(0, "View All");
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Log.w(TAG, String.valueOf(message));
            success = false;
            return;
        }
        success = true;
    }
    /**
     * Labels equal to their predecessor are folded into the first entry of their run, with ids
     * joined by commas. Example: ids ["1","2","3"], labels ["A","A","B"]. At i=1 the labels match,
     * so current becomes "1,2," and ids[1] becomes null. At i=2 they differ, so ids[0] is set to
     * "1,2" and current restarts at "3,", and after the loop ids[2] is "3". Repeated labels and
     * null ids are then removed, giving ids ["1,2","3"] and labels ["A","B"]. Non-adjacent repeats
     * stay separate.
     */
    public void mergeDuplicates(Pair<List<String>, List<String>> filters) {
        if (null == filters.first || filters.first.size() > 1) { // a single item has nothing to merge
            String lastLabel = "";
            String currentValue = filters.first.get(0) + ",";
            int firstIndex = 0;
            for (int i = 1; i < filters.second.size(); i++) {
                if (filters.second.get(i - 1).equals(filters.second.get(i))) {
                    currentValue += filters.first.get(i) + ",";
                    filters.first.set(i, null);
                } else {
                    // Drops the trailing comma before the joined ids are written back to the run's
                    // first slot.
                    currentValue = currentValue.substring(0, currentValue.length() - 1);
                    filters.first.set(firstIndex, currentValue);
                    firstIndex = i;
                    currentValue = filters.first.get(i) + ",";
                }
            }
            currentValue = currentValue.substring(0, currentValue.length() - 1);
            filters.first.set(firstIndex, currentValue);
            // Iterator removal keeps only the first label of each run, matching the slot that now
            // holds the joined ids.
            Iterator<String> it = filters.second.iterator();
            while (it.hasNext()) {
                String s = it.next();
                if (s.equals(lastLabel))
                    it.remove();
                else
                    lastLabel = s;
            }
            it = filters.first.iterator();
            while (it.hasNext()) {
                String s = it.next();
                if (null == s)
                    it.remove();
            }
        }
    }

}
