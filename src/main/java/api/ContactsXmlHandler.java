/*
 * Routes ResponseValuesHandler's SAX item callbacks through a RecruitsParser first, and falls back
 * to the base class only when the parser does not claim the tag. The shared text buffer is cleared
 * at every item start and after each value the base class accepts. startDocument creates a new
 * parser, so a handler reused for another document starts with no recruits.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;

import java.util.List;

import org.xml.sax.SAXException;

class ContactsXmlHandler extends ResponseValuesHandler
{
    private RecruitsParser parser;

    public ContactsXmlHandler(ResponseTag mainTag)
    { super(mainTag); }


    @Override
    protected boolean endItem(String localName)
    {
        try
        {
            boolean result = parser.endTag(localName, buffer);

            if (!result)
            {
                return super.endItem(localName);
            }
            return true;
        }
        catch(Exception e)
        {
            // A parser failure, such as non-numeric text in a contactId, is logged and the buffer
            // is cleared; the item is then reported as not handled.
            Log.e("Contact Parser", e.getMessage(), e);
            buffer.setLength(0);
        }
        return false;
    }

    @Override
    protected boolean endValue(String localName)
    {
        boolean result = super.endValue(localName);
        if (result)
        {
           buffer.setLength(0);
        }
        return result;
    }

    @Override
    protected boolean startItem(String localName)
    {
        boolean result = true;

        try
        {
            result = parser.startTag(localName);
            if (!result)
            {
                super.startItem(localName);
            }
            // The result is true whenever the parser did not throw, whether the parser or the base
            // class took the tag.
            result = true;
        }
        catch(Exception e)
        {
            Log.e("Contact Parser", e.getMessage(), e);
            result = false;
        }

        buffer.setLength(0);
        return result;
    }

    public List<Recruit> getRecruits()
    {
        // The result is null when the parser kept no recruit.
        if (parser.getRecruits() != null)
        {
            return parser.getRecruits();
        }
        return null;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        parser = new RecruitsParser();
    }
}
