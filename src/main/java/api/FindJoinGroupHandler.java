/*
 * Builds a list of group entries from a find-and-join response. startItem opens a NewSpot at each
 * group tag and accepts child tags only while one is open. endItem fills the spot's fields from
 * trimmed text and, at group end, keeps it only when its group id is 0 or more. The list is
 * recreated at each startDocument, so getSpots returns null before the first document.
 */
package api;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

public class FindJoinGroupHandler extends BufferResetXmlHandler
{
    private List<NewSpot> spots;
    private NewSpot currentSpot;
    public FindJoinGroupHandler()
    {
        super(ResponseTag.FIND_JOIN_GROUP_TAG_NAME, false);
    }
    @Override
    protected boolean endItem(String name)
    {
        boolean handled;
        String value = null;
        if (name.equals("group"))
        {
            if(currentSpot != null && currentSpot.getGroupId() > -1)
				spots.add(currentSpot);
            currentSpot = null;
            handled = true;
        }
        else if(currentSpot != null)
        {
            handled = true;
            // Whitespace-only text leaves the field unchanged. groupid and contactid go through
            // parseLong, which throws on non-numeric text. Other child tags are accepted but
            // ignored.
            if(buffer.toString().trim().length() > 0)
                value = buffer.toString().trim();
            if(value != null) {
                if (name.equals("groupid")) {
                    currentSpot.setGroupId(Long.parseLong(value));
                } else if (name.equals("groupname")) {
                    currentSpot.setName(value);
                } else if (name.equals("contactid")) {
                    currentSpot.setContactId(Long.parseLong(value));
                } else if (name.equals("contactname")) {
                    currentSpot.setContactName(value);
                }
            }
        }
        else
            handled = false;
        buffer.setLength(0);
        return handled;
    }

    @Override
    protected boolean startItem(String name)
    {
        if(name.equals("group"))
        {
            currentSpot = new NewSpot();
            return true;
        }
        return currentSpot != null;
    }

    public List<NewSpot> getSpots()
    {
        return spots;
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        spots = new LinkedList<NewSpot>();
    }
}
