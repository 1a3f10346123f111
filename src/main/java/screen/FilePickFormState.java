package screen;

import com.filestack.android.Selection;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import java.util.List;

import state.FragmentState2;

/**
 * The post form's entries (group, name, description, picked file) carried across a configuration
 * change.
 */
public class FilePickFormState extends FragmentState2 {
    public String groupName;
    public List<Group> groups;
    public String itemName;
    public String description;
    public List<String> groupNames;
    public int groupPosition;
    public Selection selection;
    public String photoUri;
    public int spinnerPosition;
}
