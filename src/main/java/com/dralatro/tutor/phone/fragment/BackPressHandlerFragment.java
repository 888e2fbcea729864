package com.dralatro.tutor.phone.fragment;

import android.support.v4.app.Fragment;

/**
 * To handle press back key.
 */
public class BackPressHandlerFragment extends Fragment{
    /**
     * Handler function of back key press event, should return {@code true} if this
     * fragment handled back press event , return {@code false} otherwise.
     * @return whether the back press event was handled
     */
    public boolean onBackPressed(){
        // Declines the event by default; subclasses return true once they consume the back press.
        return false;
    }
}
