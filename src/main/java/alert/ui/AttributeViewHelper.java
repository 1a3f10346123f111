/*
 * Fills the views of an attribute row. bindAttribute puts the value in the label, shows the type
 * caption and hides the social icon. It then calls bindSocialAttribute for social items and
 * finally bindAttributeType. Because bindAttribute resets those views first, a recycled row does
 * not keep the icon or hidden caption from its earlier item.
 */
package alert.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;

import app.helpers.AttributeIndex.AttributeCategory;
import app.helpers.AttributeIndex.SocialNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AttributeViewHelper {

    /**
     * Lists the five networks that get an icon; a network missing from this map keeps its text
     * caption.
     */
    final static Map<SocialNetwork, Integer> socialIcons = new HashMap<>();

    static {
        socialIcons.put(SocialNetwork.FACEBOOK, R.drawable.icon_facebook);
        socialIcons.put(SocialNetwork.SKYPE, R.drawable.icon_skype);
        socialIcons.put(SocialNetwork.TWITTER, R.drawable.icon_twitter);
        socialIcons.put(SocialNetwork.LINKEDIN, R.drawable.icon_linkedin);
        socialIcons.put(SocialNetwork.YAHOO, R.drawable.icon_yahoo);
    }

    final static void bindAttribute(View view, ComplexAttribute item, List<AttributeType> attributes) {
        TextView txtView = view.findViewById(R.id.label);
        txtView.setText(item.getValue());
        // The caption is made visible and the social icon hidden first, since bindSocialAttribute
        // may have swapped them on this row's earlier item.
        view.findViewById(R.id.type).setVisibility(View.VISIBLE);
        view.findViewById(R.id.attr_social).setVisibility(View.GONE);

        if (item.getCategory() != null &&
                item.getCategory().equalsIgnoreCase(AttributeCategory.SOCIAL.getName())) {
            bindSocialAttribute(view, item);
        }

        bindAttributeType(view, item, attributes);
    }

    /**
     * Finds the caption with a linear search for the first AttributeType whose id equals the
     * item's. A null list or no match leaves the caption as it was, and emails are skipped while
     * email types are hidden.
     */
    final static void bindAttributeType(View view, ComplexAttribute item, List<AttributeType> attributes) {
        if (attributes != null) {
            final TextView attrType = view.findViewById(R.id.type);
            if (item.getCategory() == null || !item.getCategory().equalsIgnoreCase("email") ||
                    !DCApplication.getInstance().isEmailTypeHidden()) {
                for (AttributeType type : attributes) {
                    if (type.getAttributeTypeId() == item.getAttributeTypeId()) {
                        attrType.setText(type.getName());
                        break;
                    }
                }
            }
        }
    }

    final static void bindSocialAttribute(View view, ComplexAttribute item) {
        if (item.getAttributeTypeName() != null) {
            // An unknown type name gives null here, and the row is then left as bindAttribute set
            // it.
            SocialNetwork sn = SocialNetwork.fromValue(item.getAttributeTypeName());
            if (sn != null) {
                Integer resId = socialIcons.get(sn);
                if (resId != null) {
                    TextView txtView = view.findViewById(R.id.type);
                    // INVISIBLE rather than GONE, so the caption still takes its space while the
                    // icon is shown.
                    txtView.setVisibility(View.INVISIBLE);
                    ImageView img = view.findViewById(R.id.attr_social);
                    img.setBackground(ContextCompat.getDrawable(DCApplication.getInstance(), resId));
                    img.setVisibility(View.VISIBLE);
                }
                // Facebook rows show a fixed profile string in the label instead of the stored
                // value.
                if (sn == SocialNetwork.FACEBOOK) {
                    TextView txtView = view.findViewById(R.id.label);
                    txtView.setText(view.getContext().getResources()
                            .getString(R.string.contact_profile_facebook));
                }
            }
        }
    }
}
