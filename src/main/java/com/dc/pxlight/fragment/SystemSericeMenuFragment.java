/*
 * Lists the entries of the system_service string array and, on a click, swaps the matching page
 * into content_frame.
 */
package com.dc.pxlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dc.pxlight.R;

/**
 * The system service menu: a row click puts its page into the activity's content frame.
 */
public class SystemSericeMenuFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getResources()
						.getStringArray(R.array.system_service)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Fragment fragment = null;
		// Positions follow the order of the system_service array, so the array and these cases
		// must be kept in step; a position past 5 leaves fragment null and the click does nothing.
		switch (position) {
		case 0:
			fragment = new UpdateMainframeFragment();
			break;
		case 1:
			fragment = new UpdateLoginFragment();
			break;
		case 2:
			fragment = new UpdateChgFragment();
			break;
		case 3:
			fragment = new WifiSetFragment();
			break;
		case 4:
			fragment = new UpdateMCUFragment();
			break;
		case 5:
			fragment = new FactoryResetFragment();
			break;
		}
		if (fragment != null) {
			// The page is replaced without a back stack entry, so Back does not return to the
			// previous page.
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();
		}
	}
}
