/*
 * Base for screens whose host activity implements OnFragmentInteractionListener: onAttach stores
 * the host as the listener and throws if it does not implement it, and showAppBarButtons and
 * pushFragment forward to that listener. setTitle and setCurrentNavId call the host activity
 * directly and do nothing when detached.
 */
package io.bradetra.test.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import io.bradetra.test.activities.MainActivity;

public class BaseFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so the forwarding methods work only while attached.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void showAppBarButtons(boolean showNavigation, boolean showAction);
        /**
         * Implemented by the host; pushFragment below always passes true for addToBackStack.
         */
        void pushFragment(boolean addToBackStack, Fragment fragment);
    }

    public void showAppBarButtons(boolean showNavigation, boolean showAction) {
        // Checks the current activity rather than mListener; when detached, getActivity returns
        // null and the else branch throws with a generic message.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            mListener.showAppBarButtons(showNavigation, showAction);
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                throw new RuntimeException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            } else {
                throw new RuntimeException("Main Activity must implement OnFragmentInteractionListener");
            }
        }
    }

    /**
     * Always asks the host to add the transaction to the back stack.
     */
    public void pushFragment(Fragment fragment) {
        if (getActivity() instanceof OnFragmentInteractionListener) {
            mListener.pushFragment(true, fragment);
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                throw new RuntimeException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            } else {
                throw new RuntimeException("Main Activity must implement OnFragmentInteractionListener");
            }
        }
    }

    public void setTitle(int titleRes) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(titleRes);
        }
    }

    public void setCurrentNavId(int currentNavId) {
        // The host must be a MainActivity or the cast throws ClassCastException; a null activity
        // passes the cast and is skipped.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setCurrentNavId(currentNavId);
        }
    }

}
