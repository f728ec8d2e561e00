/*
 * Fills the user manual screen. Two lists pair fixed letter labels with content string arrays from
 * resources, and a version page shows the app's version name plus a model letter and
 * AppState.deviceName. UserManualAdapter builds each row by inflating tws_um_item and filling its
 * title and content from the two arrays at the same position.
 */
package com.brarovex.breeze.music.setup;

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
	/**
	 * Each label lines up by position with an entry of the matching content array. The adapter's
	 * row count comes from the content array, so a content array longer than its labels would
	 * index past the end of this array in getView.
	 */
	private static final String[] leftLabels = new String[] {"A", "B", "C", "D", "E", "F"};
	private static final String[] rightLabels = new String[] {"G", "H", "I", "J", "K"};

	public UserManualFragment() {
	}

	public static UserManualFragment newInstance() {
		Logger.info(TAG, "newInstance()");
		return new UserManualFragment();
	}


	/**
	 * Builds both lists and then the version page; onCreateView calls this on every inflation.
	 */
	private void initViews(View view) {

		// ListView data
		ListView leftListView = (ListView)view.findViewById(R.id.listview_left);
		String[] leftContent = getResources().getStringArray(R.array.tws_um_left_content);
		UserManualAdapter leftAdapter = new UserManualAdapter(getActivity(), leftLabels, leftContent);
		leftListView.setAdapter(leftAdapter);

		ListView rightListView = (ListView)view.findViewById(R.id.listview_right);
		String[] rightContent = getResources().getStringArray(R.array.tws_um_right_content);
		UserManualAdapter rightAdapter = new UserManualAdapter(getActivity(), rightLabels, rightContent);
		rightListView.setAdapter(rightAdapter);

		// Page 9
		// Get app's version name, not code.
		TextView appVersionView = (TextView)view.findViewById(R.id.app_version);
		TextView fwVersionView = (TextView)view.findViewById(R.id.fw_version);
		String appVersionText;
		String fwVersionText;
		String deviceModel;
		Resources res = getResources();
		PackageInfo pInfo = null;
		try {
			// Looks up this app's own package with flags 0 to read its versionName.
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appVersion = pInfo.versionName;

		// The string resources are format patterns; the first takes the version name and the
		// second takes the model letter and the device name.
		appVersionText = String.format(res.getString(R.string.tws_um_page9_content1), appVersion);
		// The model letter is "S" for the treVolo_S DeviceModel value and "2" for every other
		// value.
		deviceModel =
				(AppState.deviceModel == AppState.DeviceModel.treVolo_S) ? "S" : "2";
		fwVersionText = String.format(res.getString(R.string.tws_um_page9_content2), deviceModel, AppState.deviceName);
		appVersionView.setText(appVersionText);
		fwVersionView.setText(fwVersionText);

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_user_manual, container, false);

		initViews(view);
		return view;
	}

	private class UserManualAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] labels;
		private final String[] contents;

		public UserManualAdapter(Context context, String[] labels, String[] contents) {
			// Passing contents to the superclass makes getCount equal contents.length.
			super(context, R.layout.tws_um_item, contents);
			this.context = context;
			this.labels = labels;
			this.contents = contents;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each row is
			// built from scratch.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.tws_um_item, parent, false);
			TextView label = (TextView)rowView.findViewById(R.id.title);
			TextView content = (TextView)rowView.findViewById(R.id.content);
			label.setText(labels[position]);
			content.setText(contents[position]);
			return rowView;
		}
	}

}
