package com.misaria.chappy.ui.activity.main;

import android.os.Bundle;

import com.misaria.chappy.ui.activity.main.pages.MyFragmentParentInterface;

/**
 * Implemented by the hosting activity; fragments cast their activity to it in onAttach.
 */
public interface OnMainFragmentInteractionListener {
	/**
	 * Fragments call this from onStart with their arguments bundle, which may be null.
	 */
	public void attachAsCurrentFragment(MyFragmentParentInterface fragment,FRAGMENT_ENUM fragment_enum,Bundle extra);
	public void hideToolbar(); // Hide header
	public void setMainSubtitle(String text); // Change header subtitle
	public void setMainTitle(String text);
	public void setToobarLogo(String id); // Change header logo
	public void setToobarLogo(int drawableId); // Change header logo
	public void navigateToFragment(FRAGMENT_ENUM ID, Bundle extra,boolean addToBackStack);
	public void updateNavHeader(); // Update the side menu header
	public void mainProgressBar(boolean display); // Show/Hide the loading bar
	public void setNavigationIcon(int drawableId);

}
