/*
 * Keeps the steps in a list, in addView order, and shows them one at a time. showFrom skips steps
 * already recorded as shot, records the chosen step, and builds its ShowcaseView from the
 * activity's texts and target view. It then adds that view over the decor view. The step's OK
 * button removes the view and calls showFrom with the following index. The chain ends quietly at
 * the end of the list, or when the activity is finishing.
 */
package com.jalnovia.showcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A tutorial: steps shown one after the other over an activity, each a {@link ShowcaseView} added
 * to the activity's decor view; OK closes a step and opens the next. A one-shot step
 * ({@link ShowcaseView#TYPE_ONE_SHOT}) is remembered as shown, by its showcaseId, in the shared
 * preferences {@value #PREFS_NAME}, as soon as it appears, and is skipped by every later show().
 */
public class ShowcaseViews {

    static final String PREFS_NAME = "showcase_internal";
    static final String KEY_HAS_SHOT = "hasShot";

    private final Activity mActivity;
    /**
     * showFrom reads the list's size each time it runs, so steps added while a chain runs are
     * shown when the chain reaches them.
     */
    private final List<ItemViewProperties> mItems = new ArrayList<>();

    public static class ItemViewProperties {
        final int viewId;
        final int titleResId;
        final int messageResId;
        final float scale;
        final ShowcaseView.ConfigOptions options;
        /**
         * Set after construction by addAnimatedGestureToView, which is why these fields are not
         * final. Null means the step has no dot.
         */
        float[] gesture;
        boolean gestureAbsolute;

        /**
         * @param viewId id of the view to circle, looked up in the activity when the step shows
         * @param scale size of the circle, 1 being the normal size
         */
        public ItemViewProperties(int viewId, int titleResId, int messageResId, float scale,
                ShowcaseView.ConfigOptions options) {
            this.viewId = viewId;
            this.titleResId = titleResId;
            this.messageResId = messageResId;
            this.scale = scale;
            // A null options gives the default, a step with no limit on how often it shows.
            this.options = options != null ? options : new ShowcaseView.ConfigOptions();
        }

        public ItemViewProperties(int viewId, int titleResId, int messageResId,
                ShowcaseView.ConfigOptions options) {
            this(viewId, titleResId, messageResId, 1f, options);
        }

        /** A step with no target: only the dimmed screen, the texts and OK. */
        public ItemViewProperties(int titleResId, int messageResId, ShowcaseView.ConfigOptions options) {
            // View.NO_ID makes showFrom pass a null target.
            this(View.NO_ID, titleResId, messageResId, 1f, options);
        }
    }

    public ShowcaseViews(Activity activity) {
        mActivity = activity;
    }

    public void addView(ItemViewProperties properties) {
        mItems.add(properties);
    }

    /**
     * Adds a moving dot to the step at index (in the order of addView), from (startX, startY) to
     * (endX, endY): pixels of the window when absoluteCoordinates, else offsets from the centre of
     * the step's target.
     */
    public void addAnimatedGestureToView(int index, float startX, float startY, float endX, float endY,
            boolean absoluteCoordinates) {
        // An index outside the list throws IndexOutOfBoundsException. Changing a step that is
        // already on screen has no effect, because its points are passed into the view when the
        // view is built.
        ItemViewProperties item = mItems.get(index);
        item.gesture = new float[] { startX, startY, endX, endY };
        item.gestureAbsolute = absoluteCoordinates;
    }

    public void show() {
        showFrom(0);
    }

    private void showFrom(int index) {
        // Example: with three steps where step 0 is one-shot and already recorded, show() starts
        // at step 1.
        while (index < mItems.size() && hasShot(mItems.get(index))) {
            index++;
        }
        // Nothing is recorded when the activity is finishing, so a one-shot step is left for a
        // later show().
        if (index >= mItems.size() || mActivity.isFinishing()) {
            return;
        }
        final int next = index + 1;
        ItemViewProperties item = mItems.get(index);
        // The step is recorded before it is displayed, so a step that appears but is never
        // confirmed still counts as shot.
        markShot(item);

        // findViewById returns null when the id is not in the current layout. The step then shows
        // with no circle.
        View target = (item.viewId != View.NO_ID) ? mActivity.findViewById(item.viewId) : null;
        final ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        // A one-element array lets the anonymous listener reach the view that the same statement
        // builds, which a plain local variable cannot do.
        final ShowcaseView[] shown = new ShowcaseView[1];
        shown[0] = new ShowcaseView(mActivity, target, item.scale, text(item.titleResId),
                text(item.messageResId), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A second tap on OK while the step goes away must not skip a step.
                        if (shown[0].getParent() == null) {
                            return;
                        }
                        decor.removeView(shown[0]);
                        // next was fixed when this step was built. showFrom re-checks the one-shot
                        // records from that index.
                        showFrom(next);
                    }
                });
        if (item.gesture != null) {
            shown[0].setGesture(item.gesture[0], item.gesture[1], item.gesture[2], item.gesture[3],
                    item.gestureAbsolute);
        }
        decor.addView(shown[0], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private CharSequence text(int resId) {
        // Resource id 0 gives null, which ShowcaseView turns into empty text.
        return resId != 0 ? mActivity.getText(resId) : null;
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    private boolean hasShot(ItemViewProperties item) {
        // The key is the prefix followed by the decimal id; for example, id 3 gives hasShot3.
        // TYPE_NO_LIMIT steps never read the preferences.
        return item.options.shotType == ShowcaseView.TYPE_ONE_SHOT
                && prefs().getBoolean(KEY_HAS_SHOT + item.options.showcaseId, false);
    }

    private void markShot(ItemViewProperties item) {
        if (item.options.shotType == ShowcaseView.TYPE_ONE_SHOT) {
            // commit writes synchronously, so the record is stored before the step's view is
            // added.
            prefs().edit().putBoolean(KEY_HAS_SHOT + item.options.showcaseId, true).commit();
        }
    }
}
