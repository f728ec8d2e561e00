/*
 * User manual fragment that shows two labelled lists from fixed letter labels and string-array
 * resources, followed by the app version and firmware text. ManualListAdapter pairs labels[n] with
 * contents[n] on each row, and bindViews sets up both lists and fills in the version lines from
 * the package info and AppState.
 */
package com.brarovex.breeze.music.duo.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;

public class UserManualFragment extends Fragment {

    private static final String TAG = UserManualFragment.class.getSimpleName();

    public static UserManualFragment newInstance() {
        Logger.info(TAG, "newInstance()");
        return new UserManualFragment();
    }

    /**
     * Row labels for the left list; entry n labels content row n of tws_um2_left_content.
     */
    private static final String[] leftLabels = {
        "A",
        "B",
        "C",
        "D",
        "E",
        "F"
    };

    private static final String[] rightLabels = {
        "G",
        "H",
        "I",
        "J",
        "K"
    };

    /**
     * The row count comes from contents, since contents is what the superclass receives; labels is
     * only indexed by position, so it needs at least as many entries.
     */
    private class ManualListAdapter extends ArrayAdapter<String> {

        private final Context context;
        private final String[] labels, contents;

        public ManualListAdapter(Context context, String[] labels, String[] contents) {
            super(context, R.layout.tws_um_item, contents);
            this.context = context;
            this.labels = labels;
            this.contents = contents;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            View rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.tws_um_item, parent, false);

            TextView label = (TextView) rowView.findViewById(R.id.title);
            TextView content = (TextView) rowView.findViewById(R.id.content);

            label.setText(labels[position]);
            content.setText(contents[position]);

            return rowView;
        }

    }

    private void bindViews(View view) {
        ListView leftLV = (ListView) view.findViewById(R.id.listview_left);
        String[] leftContent = getResources().getStringArray(R.array.tws_um2_left_content);
        leftLV.setAdapter(new ManualListAdapter(getActivity(), leftLabels, leftContent));

        ListView rightLV = (ListView) view.findViewById(R.id.listview_right);
        String[] rightContent = getResources().getStringArray(R.array.tws_um2_right_content);
        rightLV.setAdapter(new ManualListAdapter(getActivity(), rightLabels, rightContent));


        TextView appVersionTV = (TextView) view.findViewById(R.id.app_version);
        TextView fwVersionTV = (TextView) view.findViewById(R.id.fw_version);

        Resources res = getResources();

        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // versionName of this app's package, filled into the first format string.
        String version = pInfo.versionName;

        String appVersion = String.format(res.getString(R.string.tws_um_page9_content1), version);
        // The second format gets a letter, S when deviceModel is treVolo_S and 2 for any other
        // model, followed by deviceName, which the launcher reads from the firmware reply with two
        // fixed substrings removed.
        String fwVersion  = String.format(res.getString(R.string.tws_um_page9_content2),
                (AppState.deviceModel == AppState.DeviceModel.treVolo_S) ? "S" : "2",
                AppState.deviceName);

        appVersionTV.setText(appVersion);
        fwVersionTV.setText(fwVersion);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_user_manual2, container, false);
        bindViews(view);
        return view;
    }
}
