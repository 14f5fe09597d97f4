package org.androidannotations.api.view;

import android.view.View;

/**
 * Stand-in for AndroidAnnotations 3.3.2's HasViews, compiled ahead of the one in its API jar. Since API 26,
 * Activity.findViewById is generic, so the generated activities only implement the interface when its method is
 * generic too; the erased signature, and so the jar's compiled callers, stay the same.
 */
public interface HasViews {

	<T extends View> T findViewById(int id);
}
