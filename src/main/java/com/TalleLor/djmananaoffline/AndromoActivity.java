/*
 * Gives playlist screens a common onCreate and Up navigation. onCreate calls the setContentView()
 * hook, then enables the Up arrow if isParentReachable() is true. A screen can back that answer
 * with a static ParentReachability, which asks getParentClass() once and caches the result. When
 * Up is pressed, onOptionsItemSelected resolves the parent again through getParentClass(), starts
 * it and finishes this screen. getParentClass() walks getParentClassNamesArray() and skips this
 * screen's own class name.
 */
package com.TalleLor.djmananaoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's layout through the setContentView()
 * hook, so the views exist when the subclass's onCreate goes on. The action bar shows an Up arrow
 * when a parent screen named in getParentClassNamesArray() is part of the app; Up starts that
 * screen and finishes this one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Each screen keeps one instance in a static field, so the answer is worked out once per
     * screen class. The navigation style ("material") changes nothing here.
     */
    public static class ParentReachability {
        /**
         * Null until the first isReachable call, then the cached answer; later calls return it
         * whichever activity is passed.
         */
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null) {
                reachable = activity.getParentClass() != null;
            }
            return reachable;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** -1 in either argument means the colour is unknown; nothing here computes toolbar colours. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    /** Called when ads may load after onCreate; screens reload their ad layout. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read; if getSupportActionBar returns null, no
        // Up arrow is configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screen has already inflated its own menu; addCommonItems asks for items common to all
     * screens, of which there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent in this task
                // forward and closes the screens above it, instead of stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishes even if no parent class loaded, so Up still closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class in getParentClassNamesArray() that exists and is not this screen, or null. */
    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        // A null array skips the loop and returns null. Example: for names {"a.Main", this class's
        // name}, a.Main is returned if it loads; a name that fails to load is skipped.
        for (int i = 0; names != null && i < names.length; i++) {
            if (!getClass().getName().equals(names[i])) {
                try {
                    return Class.forName(names[i]);
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next name
                }
            }
        }
        return null;
    }
}
