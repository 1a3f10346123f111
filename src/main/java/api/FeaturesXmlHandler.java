/*
 * Parses a features response in the same way as the favorites handler: the root tag opens a
 * Feature, each closing child sets one field, and the closing root keeps the feature only if its
 * id exceeds -1. Outside a feature, closing directoryFeaturesResponse sets the flag when the
 * message contains No features found.
 */
package api;

import android.util.Log;

import app.core.AppUtils;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Handler for the features xml.<br>
 * 
 */
class FeaturesXmlHandler extends BufferResetXmlHandler {

    private Feature feature;
    private List<Feature> features;

    /**
     * Maps xml tag name to appropriate field in the {@link Feature} class
     * object.
     */
    private void setFeatureField(Feature feature, String name, String value) {
        if (name.equals("id")) {
            // The buffer is not trimmed as a whole here, so numeric text is trimmed before it is
            // parsed.
            feature.setFeatureId(Long.parseLong(value.trim()));
        } else if (name.equals("gid")) {
            feature.setGroupId(Long.parseLong(value.trim()));
        } else if (name.equals("name")) {
            // The name is HTML-unescaped but not trimmed, so surrounding whitespace stays.
            feature.setName(AppUtils.unescapeHtml(value));
        } else if (name.equals("enabled")) {
            int byteValue = Integer.parseInt(value.trim());
            // Only 1 enables the feature; 0, 2 or any other integer disables it, and non-numeric
            // text throws.
            if (byteValue == 1) {
                feature.setEnabled(true);
            } else {
                feature.setEnabled(false);
            }
        } else if(name.equals("value")){
            // The value is stored raw, whitespace included.
            feature.setValue(value);
        }
        else {
            Log.d("FeaturesXMLHandler", "Cannot recognize feature xml tag name [" + name + "]");
        }
    }

    @Override
    protected boolean endItem(String localName) {
        boolean handled = true;
        if (localName.equalsIgnoreCase(rootTag)) {
            if (feature != null && feature.getFeatureId() > -1L) {
                if (features != null)
                    features.add(feature);
            }
            feature = null;
        } else if (feature != null) {
            // Any non-empty text counts, even whitespace only, so a blank numeric child reaches
            // parseLong as an empty string after trim and throws.
            String res = buffer.length() > 0 ? buffer.toString() : null;

            if (res != null) {
                setFeatureField(feature, localName, res);
            }
        } else {
            if (localName.equalsIgnoreCase("directoryFeaturesResponse")) {
                String message = getMessage();
                if(message != null && message.contains("No features found"))
                    setFlag(true);
            }
            handled = false;
        }

        // Cleared after every close, so each child's text begins at the previous closing tag.
        buffer.setLength(0);
        return handled;
    }

    @Override
    protected boolean startItem(String localName) {
        if (localName.equalsIgnoreCase(rootTag)) {
            feature = new Feature();
            return true;
        } else
            return feature != null;
    }
    
    public List<Feature> getFeatures() {
        return features;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A fresh list per parse, so features from an earlier document are not kept.
        features = new LinkedList<Feature>();
    }
    
    public FeaturesXmlHandler() {
        super(ResponseTag.FEATURE_TAG_NAME, true);
    }
}
