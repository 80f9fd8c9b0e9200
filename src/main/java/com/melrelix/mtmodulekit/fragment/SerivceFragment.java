/*
 * An empty Fragment subclass that adds no behaviour of its own.
 */
package com.melrelix.mtmodulekit.fragment;

import android.support.v4.app.Fragment;

public class SerivceFragment extends Fragment {
}
