/*
 * Parses a feature response by offering each tag first to a profile parser, then to a contact
 * details parser, and only then to the base handler. getContact reads the profile parser's contact
 * and getFeatures the details parser's info.
 */
package api;

import android.util.Log;

import app.data.ContactInfo;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

class FeatureHandler extends BufferResetXmlHandler {

	private ProfileParser contactInfoParser;
	private ContactDetailsParser featureListParser;

	public FeatureHandler() {
		super(ResponseTag.FEATURE_TAG_NAME, true);
		this.contactInfoParser = new ProfileParser();
		this.featureListParser = new ContactDetailsParser();
	}

	@Override
	protected boolean endItem(String tag) {
		boolean done;
		try {
			// The || stops at the first parser that claims the tag, so each end tag reaches at
			// most one parser.
			done = this.contactInfoParser.onEndElement(tag, this.buffer)
					|| this.featureListParser.endTag(tag, this.buffer);
			if (!done) {
				done = super.endItem(tag);
			}
		} catch (Exception ex) {
			Log.e("Contact Parser", ex.getMessage(), ex);
			// Cleared so the failed element's text does not carry into the next element.
			this.buffer.setLength(0);
			done = false;
		}
		return done;
	}

	@Override
	protected boolean endValue(String localName) {
		boolean done = super.endValue(localName);
		if (done) {
			this.buffer.setLength(0);
        }

		return done;
	}

	@Override
	protected boolean startItem(String tag) {
		boolean done = true;
		try {
			// Tags not claimed by either parser go to the base handler; its result is not used.
			if (!this.contactInfoParser.onStartElement(tag)
					&& !this.featureListParser.startTag(tag)) {
                super.startItem(tag);
            }
			done = true;
		} catch (Exception ex) {
			Log.e("Contact Parser", ex.getMessage(), ex);
			done = false;
		}
		// Reset at each start tag, so an end tag sees only the text read after the most recent
		// start.
		this.buffer.setLength(0);
		return done;
	}

	public ContactInfo getFeatures() {
		return this.featureListParser.getContact();
    }

	public ContactAndProps getContact() {
        return this.contactInfoParser.getProfileContact();
    }
}
