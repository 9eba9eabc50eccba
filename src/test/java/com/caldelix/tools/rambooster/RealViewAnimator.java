package com.caldelix.tools.rambooster;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces the host's ViewAnimator shadow, which keeps the shown child apart from the field that
 * ViewSwitcher.getNextView reads, so that a TextSwitcher writes to its hidden child as on a phone.
 * Registered in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
