/*
 * Reads notification channel entries from a streamed XML response into a list that is recreated at
 * each startDocument. A channel tag opens a NotificationChannel, and its child tags set the name,
 * gid and removed fields. At the channel end the entry is kept only when it has a name. At the
 * closing response tag the base message is checked, and one containing "No channels found" sets
 * the base flag.
 */
package api;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

import app.core.AppUtils;

class NotificationChannelsHandler extends BufferResetXmlHandler
{
    private NotificationChannel currentChannel;
    private List<NotificationChannel> channels;
    public NotificationChannelsHandler()
    {
        super(ResponseTag.FIREBASE_NOTIFICATION_CHANNELS_TAG_NAME, true);
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        channels = new LinkedList<>();
    }

    /**
     * removed becomes true only for the integer 1: "1" gives true, "0" gives false, and "yes" is
     * ignored, leaving the field unchanged. A non-numeric gid, by contrast, throws.
     */
    private void applyChannelField(NotificationChannel currentChannel, String tagName, String text)
    {
        if(tagName.equalsIgnoreCase("name"))
            currentChannel.setName(AppUtils.unescapeHtml(text));
        else if(tagName.equalsIgnoreCase("gid"))
            currentChannel.setGid(Long.parseLong(text));
        else if(tagName.equalsIgnoreCase("removed")) {
            try {
                currentChannel.setRemoved(Integer.parseInt(text) == 1);
            }catch(NumberFormatException e)
            {

            }
        }
    }

    @Override
    protected boolean endItem(String name)
    {
        boolean handled = true;
        String value = null;
        if(name.equalsIgnoreCase("channel"))
        {
            if(currentChannel.getName() != null && channels != null)
                channels.add(currentChannel);
            currentChannel = null;
        } else if(name.equalsIgnoreCase("channelsSubscriptionResponse")){
            value = getMessage();
            if(value != null && value.contains("No channels found"))
                setFlag(true);
            // Reported as not consumed here, unlike every other closing tag in this handler.
            handled = false;
        }
        else
        {
            // Blank text skips the field, so an empty element never overwrites an earlier value.
            if (buffer.toString().trim().length() > 0)
                value = buffer.toString().trim();
            if (value != null)
                applyChannelField(currentChannel, name, value);
        }
        buffer.setLength(0);
        return handled;
    }

    @Override
    protected boolean startItem(String name)
    {
        if(name.equalsIgnoreCase("channel"))
        {
            currentChannel = new NotificationChannel();
            return true;
        }
        // Inside a channel every tag is accepted; outside one, only the channel tag is.
        return currentChannel != null;
    }

    public List<NotificationChannel> getChannels()
    {
        return channels;
    }
}
