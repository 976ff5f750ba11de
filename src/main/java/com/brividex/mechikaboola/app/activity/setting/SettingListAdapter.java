/*
 * Backs the settings list, choosing each row's layout from its Setting.type. The profile header
 * and the footer are built once, cached, and returned for every later request. Other rows are
 * inflated anew on each getView call. The video-quality row binds a switch straight to the stored
 * preference. A row's separator line depends on the type of the row after it. updateHeader
 * rebuilds the cached header from SharedUtil so edited profile values show up.
 */
package com.brividex.mechikaboola.app.activity.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.ui.UserIcon;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * The list passed in is kept by reference, and update replaces it.
     */
    private ArrayList<SettingActivity.Setting> mItems;
    /**
     * Cached row views, built on first use and reused for every profile or footer row afterwards.
     */
    private View mHeader;
    private View mFooter;

    public SettingListAdapter(Context context, ArrayList<SettingActivity.Setting> datas) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = datas;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SettingActivity.Setting getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void update(ArrayList<SettingActivity.Setting> datas) {
        mItems = datas;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // The recycled row argument is never used, so each non-cached row is freshly inflated.
        View convertView;
        SettingActivity.Setting data = getItem(position);
        int viewType = data.type;
        switch (viewType) {
            case SettingActivity.SETTING_PROFILE: // profile header
                convertView = setProfile();
                break;
            case SettingActivity.SETTING_FOOTER: // footer
                convertView = setFooter();
                break;
            case SettingActivity.SETTING_SECTION: // section title
                convertView = mLayoutInflater.inflate(R.layout.row_setting_list_section, parent, false);
                TextView sectionText = (TextView) convertView.findViewById(R.id.SettingSectionText);
                sectionText.setText(data.text);
                break;
            case SettingActivity.SETTING_QUALITY: // video quality switch
                convertView = mLayoutInflater.inflate(R.layout.row_setting_list_switch, parent, false);
                Switch s = (Switch) convertView.findViewById(R.id.SettingSwitch);
                // The switch starts from the stored preference, and each toggle is written back
                // straight away.
                s.setChecked(SharedUtil.getVideoQuality());
                s.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            SharedUtil.setVideoQuality(isChecked);
                    }
                });
                // showBorder reads the item at position+1, so a quality or default row must not be
                // the last item in mItems.
                if (!showBorder(position)) {
                    convertView.findViewById(R.id.SettingLine).setVisibility(View.GONE);
                }
                break;
            case SettingActivity.SETTING_RESET_PASSWORD: // password
                convertView = mLayoutInflater.inflate(R.layout.row_setting_list_password, parent, false);
                break;
            default:
                convertView = mLayoutInflater.inflate(R.layout.row_setting_list, parent, false);
                TextView text = (TextView) convertView.findViewById(R.id.SettingText);
                text.setText(data.text);
                if (!showBorder(position)) {
                    convertView.findViewById(R.id.SettingLine).setVisibility(View.GONE);
                }
                break;
        }
        return convertView;
    }

    public void updateHeader() {
        // This builds the header the same way as setProfile, but it always replaces mHeader. The
        // profile row then gets the fresh view on the redraw triggered below.
        View convertView = mLayoutInflater.inflate(R.layout.row_setting_list_header, null);
        { // UserIcon
            UserIcon icon = (UserIcon) convertView.findViewById(R.id.SettingUserIcon);
            icon.setUrl(SharedUtil.getUserIcon());
        }

        { // UserName
            TextView name = (TextView) convertView.findViewById(R.id.SettingUserName);
            name.setText(SharedUtil.getUserName());
        }

        { // Url
            TextView url = (TextView) convertView.findViewById(R.id.SettingUrl);
            String urlText = SharedUtil.getUserUrl();
            if(urlText.isEmpty()) {
                urlText = "http://";
            }
            url.setText(urlText);
        }

        { // Mail
            TextView mail = (TextView) convertView.findViewById(R.id.SettingMail);
            mail.setText(SharedUtil.getUserMail());
        }

        { // Profile
            TextView profile = (TextView) convertView.findViewById(R.id.SettingProfile);
            profile.setText(SharedUtil.getUserProfile());
        }
        mHeader = convertView;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        SettingActivity.Setting data = getItem(position);
        int viewType = data.type;
        // Section, footer and quality rows cannot be selected; the switch inside a quality row
        // still handles its own touches.
        switch(viewType) {
            case SettingActivity.SETTING_SECTION:
            case SettingActivity.SETTING_FOOTER:
            case SettingActivity.SETTING_QUALITY:
                return false;
            default:
                return true;
        }
    }

    // Hides the separator line when the next row is a section, password row or the footer
    private boolean showBorder(int position) {
        // For example, if the row after position 4 is a section, this returns false and row 4's
        // line is hidden.
        SettingActivity.Setting nextData = getItem(position+1);
        int nextViewType = nextData.type;
        switch(nextViewType) {
            case SettingActivity.SETTING_FOOTER:
            case SettingActivity.SETTING_SECTION:
            case SettingActivity.SETTING_RESET_PASSWORD:
                return false;
            default:
                return true;
        }
    }

    private View setProfile() {
        // The header is only built when nothing is cached; after that, only updateHeader refreshes
        // it.
        if(mHeader == null) {
            View convertView = mLayoutInflater.inflate(R.layout.row_setting_list_header, null);
            { // UserIcon
                UserIcon icon = (UserIcon) convertView.findViewById(R.id.SettingUserIcon);
                icon.setUrl(SharedUtil.getUserIcon());
            }

            { // UserName
                TextView name = (TextView) convertView.findViewById(R.id.SettingUserName);
                name.setText(SharedUtil.getUserName());
            }

            { // Url
                TextView url = (TextView) convertView.findViewById(R.id.SettingUrl);
                String urlText = SharedUtil.getUserUrl();
                if(urlText.isEmpty()) {
                    urlText = "http://";
                }
                url.setText(urlText);
            }

            { // Mail
                TextView mail = (TextView) convertView.findViewById(R.id.SettingMail);
                mail.setText(SharedUtil.getUserMail());
            }

            { // Profile
                TextView profile = (TextView) convertView.findViewById(R.id.SettingProfile);
                profile.setText(SharedUtil.getUserProfile());
            }
            mHeader = convertView;
        }
        return mHeader;
    }

    private View setFooter() {
        if (mFooter == null) {
            View convertView = mLayoutInflater.inflate(R.layout.row_setting_list_footer, null);
            TextView version = (TextView) convertView.findViewById(R.id.SettingVersion);
            // The "v"-prefixed version name is placed into the SettingVersion string resource, and
            // the result is built once.
            String vText = "v" + DeviceUtil.getVersionName();
            vText = App.context.getString(R.string.SettingVersion, vText);
            version.setText(vText);
            mFooter = convertView;
        }
        return mFooter;
    }

}
