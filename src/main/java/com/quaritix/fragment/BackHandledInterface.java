package com.quaritix.fragment;

/**
 * Contract between BaseFragment and the Activity hosting it.
 */
public interface BackHandledInterface {
	/*
	 * Implemented by an Activity that hosts BaseFragment instances, so that
	 * the current selected fragment can be set.
	 */
	public abstract void setSelectedFragment(BaseFragment selectedFragment);

}
