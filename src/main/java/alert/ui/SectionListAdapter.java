/*
 * Lists the entries of a map from section name to a list of strings, one row per key in sorted key
 * order, each row showing the key and its list joined into one string by AppUtils.joinNames. The
 * constructor builds these pairs once, so later changes to the map do not show up; getView reuses
 * rows through a holder kept in the view's tag and strips HTML markup from both texts.
 */
package alert.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.core.AppUtils;

public class SectionListAdapter extends BaseAdapter {
    private Map<String, List<String>> sections;
    private List<Pair<String, String>> sectionPairs;
    private LayoutInflater inflater;
    private int layoutResId;
    private Context context;

    public SectionListAdapter(Activity activity, Map<String, List<String>> sections, int layoutResId) {
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.context = activity;
        this.sections = sections;
        int sectionsCount = sections.size();
        String[] typesArr = new String[sectionsCount];
        sections.keySet().toArray(typesArr);
        // Keys sort in String natural order, which is case-sensitive: keys work, Home and cell
        // come out as Home, cell, work.
        Arrays.sort(typesArr);
        sectionPairs = new ArrayList<>();

        for (int i = 0; i < sectionsCount; i++) {
            String typeStr = typesArr[i];
            sectionPairs.add(Pair.create(typeStr, AppUtils.joinNames(this.sections.get(typeStr))));
        }
    }

    @Override
    public int getCount() {
        return sectionPairs.size();
    }

    @Override
    public Object getItem(int position) {
        return sectionPairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<String, String> section = sectionPairs.get(position);
        SectionViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutResId, parent, false);
            holder = new SectionViewHolder();
            holder.typeView = convertView.findViewById(R.id.type);
            holder.labelView = convertView.findViewById(R.id.label);
            convertView.setTag(holder);
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }


        if (section.first != null) {
            // fromHtml followed by toString keeps only the plain text, so tags and entities become
            // text and any styling is dropped.
            holder.typeView.setText(HtmlCompat.fromHtml(section.first, HtmlCompat.FROM_HTML_MODE_COMPACT).toString());
        }
        // A null or empty joined label hides the label view, which also hides text left from a
        // recycled row.
        if (!TextUtils.isEmpty(section.second)) {
            holder.labelView.setText(HtmlCompat.fromHtml(section.second, HtmlCompat.FROM_HTML_MODE_COMPACT).toString());
            holder.labelView.setVisibility(View.VISIBLE);
        } else {
            holder.labelView.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class SectionViewHolder {
        public TextView typeView;
        public TextView labelView;
    }
}
