/*
 * Supplies one BrowserFragment page for each entry in the hosting BrowserMain's mBrowserTabs list,
 * so the context passed in must be that activity. Live fragments are kept as weak references keyed
 * by position, so getItem and callers can reach a page without keeping it alive. Every page is
 * reported as gone on each data-set change and rebuilt, and removeItem keeps the reference keys in
 * line with tab positions after a tab is dropped.
 */
package com.galvevia.browser;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class BrowserPagerAdapter extends FragmentStatePagerAdapter {
	BrowserMain mBrowserMain;
	private SparseArray<WeakReference<BrowserFragment>> mPageReferenceMap = new SparseArray<WeakReference<BrowserFragment>>();
	
	public BrowserPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		mBrowserMain = (BrowserMain)context;
	}
	
	@Override  
	public Fragment getItem(int position) {
		// A fragment still referenced for this position is reused; otherwise a new one is built
		// from the tab's id.
		BrowserFragment frag = (BrowserFragment)getRegisteredFragment(position);
		if (frag == null)
			frag = BrowserFragment.newInstance(mBrowserMain.mBrowserTabs.get(position).getId());
		return frag;  
	}
	
	@Override  
	public Object instantiateItem(ViewGroup container, int position) {
		BrowserFragment browserFragment = (BrowserFragment) super.instantiateItem(container, position);  
		mPageReferenceMap.put(position, new WeakReference<BrowserFragment>(browserFragment)); 
		// Positions shift when tabs are removed, so the fragment is told its current index on
		// every instantiation.
		browserFragment.setTabPos(position);
		return browserFragment;
	}
	
	@Override
	public int getCount() {
		return mBrowserMain.mBrowserTabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mBrowserMain.mBrowserTabs.get(position).getTitle();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {  
	    super.destroyItem(container, position, object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so removals
		// show up.
		return POSITION_NONE;
	}
	
	public Fragment getRegisteredFragment(int key) {  
		WeakReference<BrowserFragment> weakReference = mPageReferenceMap.get(key);  
		if (weakReference != null)  
			return weakReference.get();  
		else  
			return null;  
		}
	
	/**
	 * Shifts the entries after the removed position down by one so each key still names its tab;
	 * for example, with keys 0,1,2 and position 1, old key 2 becomes key 1.
	 */
	public void removeItem(int position) {
		SparseArray<WeakReference<BrowserFragment>> newMap = new SparseArray<WeakReference<BrowserFragment>>();
		for (int i=0; i< mPageReferenceMap.size(); i++){
			int key = mPageReferenceMap.keyAt(i);
			if (key != position)
				newMap.put(key < position ? key : key - 1, mPageReferenceMap.valueAt(i));
		}
		mPageReferenceMap = newMap;
	}
}
