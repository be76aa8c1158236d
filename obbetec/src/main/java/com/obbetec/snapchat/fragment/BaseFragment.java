package com.obbetec.snapchat.fragment;

/**
 * The other app's BaseFragment: inflates the subclass's layout and finds views in it.
 */
public abstract class BaseFragment extends com.valtevia.healthsnaps.fragment.BaseFragment {
}
