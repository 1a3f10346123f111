/*
 * Turns a contact's ComplexAttribute entries into list rows. Each row shows a type caption, the
 * value and any social icon (through AttributeViewHelper), favorite markers for phone and email,
 * and an optional lock icon looked up by attribute id. Address rows also get a tap that opens
 * directions in a map app. InflatingArrayAdapter creates and recycles the rows and calls bindView
 * for each non-null item.
 */
package alert.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;

import app.helpers.AttributeIndex.AttributeCategory;

import java.util.List;
import java.util.Map;

public class AttributeAdapter extends InflatingArrayAdapter<ComplexAttribute> {

    /**
     * Maps an attribute id to true for a locked attribute and false for an unlocked one.
     */
    private Map<String, Boolean> privacyMap;
    /**
     * Kept so the directions tap can start activities and show a toast from this screen.
     */
    private Activity activity;

    public AttributeAdapter(Activity context, int layoutResourceId, List<ComplexAttribute> objects,
                            Map<String, Boolean> privacyMap) {
        super(context, layoutResourceId, objects);
        this.privacyMap = privacyMap;
        this.activity = context;
    }

    /**
     * Only the icons of the item's own category are set to GONE; a category other than email or
     * phone leaves every favorite icon as it was.
     */
    private void hideFavoriteIcons(View view, ComplexAttribute item) {
        if (item.getCategory().equalsIgnoreCase(AttributeCategory.EMAIL.getName())) {
            ImageView img = view.findViewById(R.id.mail_fav);
            if (img.getVisibility() == View.VISIBLE)
                img.setVisibility(View.GONE);
        } else if (item.getCategory().equalsIgnoreCase(AttributeCategory.PHONE.getName())) {
            ImageView txtImg = view.findViewById(R.id.text_fav);
            if (txtImg.getVisibility() == View.VISIBLE)
                txtImg.setVisibility(View.GONE);

            ImageView phImg = view.findViewById(R.id.phone_fav);
            if (phImg.getVisibility() == View.VISIBLE)
                phImg.setVisibility(View.GONE);
        }
    }

    /**
     * Each icon follows its own flag. A phone attribute marked as a phone favorite but not a text
     * favorite shows phone_fav and hides text_fav.
     */
    private void showFavoriteIcons(View view, ComplexAttribute item) {
        if (item.getCategory().equalsIgnoreCase(AttributeCategory.PHONE.getName())) {
            ImageView img = view.findViewById(R.id.phone_fav);
            if (item.isPhoneFav) { img.setVisibility(View.VISIBLE); } else { img.setVisibility(View.GONE); }
            img = view.findViewById(R.id.text_fav);
            if (item.isTextFav) { img.setVisibility(View.VISIBLE); } else { img.setVisibility(View.GONE); }
        } else if (item.getCategory().equalsIgnoreCase(AttributeCategory.EMAIL.getName())) {
            ImageView img = view.findViewById(R.id.mail_fav);
            if (item.isEmailFav) { img.setVisibility(View.VISIBLE); } else { img.setVisibility(View.GONE); }
        }
    }

    @Override
    protected void bindView(ComplexAttribute item, View view, int pos) {
        final TextView textView = view.findViewById(R.id.type);
        // The type name is prefixed unless it is null, or the item is an email and the app hides
        // email types. Type "Work" with category "phone" gives "Work phone"; an email when types
        // are hidden gives just "email".
        if (item.getAttributeTypeName() != null &&
                (item.getCategory() == null || !item.getCategory().equalsIgnoreCase("email") ||
                        !DCApplication.getInstance().isEmailTypeHidden())) {
            textView.setText(item.getAttributeTypeName() + " " + item.getCategory());
        } else {
            textView.setText(item.getCategory());
        }

        // A null type list makes bindAttributeType change nothing, so the caption set above stays.
        AttributeViewHelper.bindAttribute(view, item, null);
        if (item.isFavorite) { showFavoriteIcons(view, item); } else { hideFavoriteIcons(view, item); }

        // A null map means no privacy icon is shown. Attributes absent from the map hide the icon.
        if (privacyMap != null) {
            ImageView imgView = view.findViewById(R.id.attr_private_status);
            if (privacyMap.containsKey(item.getAttributeId())) {
                // A true value picks the locked drawable and false picks the unlocked one; either
                // way the icon is then shown.
                if (privacyMap.get(item.getAttributeId())) {
                    imgView.setBackground(ContextCompat.getDrawable(DCApplication.getInstance(), R.drawable.private_locked));
                } else {
                    imgView.setBackground(ContextCompat.getDrawable(DCApplication.getInstance(), R.drawable.private_unlocked));
                }
                imgView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.GONE);
            }
        }
        // A recycled row drops an earlier address's directions tap, so the list's item tap works.
        view.setOnClickListener(null);
        view.setClickable(false);
        if (item.getCategory().equalsIgnoreCase("address")) {
            String addressStr = "";

            // Non-empty parts are joined, each with a leading "+" and URL-encoded but for spaces.
            // For example, {"1 Main St #4", "", "Springfield"} gives "+1 Main St %234+Springfield".
            for (int j = 0; j < item.getValues().length; j++) {
                if (item.getValues()[j] == null || item.getValues()[j].length() <= 0) {
                    continue;
                }
                addressStr += "+" + Uri.encode(item.getValues()[j], " ");
            }
            //Add Google Maps listener
            if (addressStr.length() > 0) {
                // The joined string is copied into a final local so the anonymous listener can
                // capture it.
                final String joinedAddress = addressStr;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null)
                            return;

                        if (activity == null)
                            return;

                        // Three launches are tried in order, each only after the one before throws
                        // ActivityNotFoundException: the Maps app with a directions URL, the Maps
                        // activity with a daddr URL, then any app handling a geo: query; a toast
                        // follows if all fail. Spaces become "+" here, so "+1 Main St
                        // %234+Springfield" gives destination "+1+Main+St+%234+Springfield".
                        Uri mapsGlobalIntent = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + joinedAddress.replace(" ", "+"));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapsGlobalIntent);

                        // Limiting the intent to this package means startActivity throws
                        // ActivityNotFoundException when that app is absent, which moves on to the
                        // next attempt.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        try {
                            activity.startActivity(mapIntent);
                        } catch (ActivityNotFoundException mapException) {
                            // try again
                            Uri gmmIntentUri = Uri.parse("http://maps.google.com/?daddr=" + joinedAddress);
                            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            try {
                                activity.startActivity(mapIntent);
                            } catch (ActivityNotFoundException innerException) {
                                // A geo: URI with 0,0 and a q query lets any installed map handler
                                // search for the address text.
                                Uri gmmIntentUri2 = Uri.parse("geo:0,0?q=" + joinedAddress);
                                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri2);
                                try {
                                    activity.startActivity(mapIntent);
                                } catch (ActivityNotFoundException definitelyException) {
                                    Toast.makeText(activity, R.string.err_no_maps, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
