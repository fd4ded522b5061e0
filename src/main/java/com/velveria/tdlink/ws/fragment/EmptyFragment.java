/*
 * Blank fragment that the pager places at both of its edge positions.
 */
package com.velveria.tdlink.ws.fragment;

import android.support.v4.app.Fragment;

public class EmptyFragment extends Fragment {

	public static EmptyFragment newInstance() {
		return new EmptyFragment();
	}
}
