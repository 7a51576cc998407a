/*
 * Base activity that every screen extends. onCreate has the subclass set its layout, then finds
 * the view with id toolbar and either makes it the action bar or hides it. onPostCreate reads the
 * theme's primary colour, gives it to the status bar and to onToolbarSwatchReady, then schedules
 * onDelayedAdLoad. Subclasses answer the abstract questions (toolbar enabled, detail screen,
 * parent reachable, window colour) that steer these steps, and ParentChecker answers reachability
 * from getParentClassNamesArray.
 */
package com.mivorio.dev914653.app1066587;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen, sets up its toolbar and tells the screen the
 * toolbar's colours once its views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Wait in milliseconds between onPostCreate and the call to onDelayedAdLoad.
     */
    static final long AD_DELAY_MS = 1000;

    /**
     * A parent is reachable when one of the activity's parent class names is a class of the app.
     */
    public static class ParentChecker {
        /**
         * The activity must be a MivorioActivity or the cast throws ClassCastException. The first
         * name that Class.forName can load decides, so an empty array gives false, and
         * Class.forName also initialises the class it finds.
         */
        public boolean isReachable(Activity activity, String flavor) {
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app; try the next one.
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's background colour (-1 for none)
     * and its text colour (-1 to take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int headerBackgroundColor, int actionBarTextColor) {
    }

    /** Called a moment after the screen starts, when ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before findViewById, or the toolbar lookup finds
        // nothing and neither branch below runs.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // The Up arrow shows on detail screens and on any screen whose parent can be reached.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        } else if (toolbar != null) {
            // A layout that contains a toolbar on a screen with the toolbar switched off removes
            // it from the layout rather than leaving it empty.
            toolbar.setVisibility(Toolbar.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeAttrs.getAttrColor(this, R.attr.colorPrimary);
        // The status bar colour can only be set from Lollipop on, so older devices keep their
        // default bar.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // The -1 text colour tells the subclass to take the text colour from the toolbar theme.
        onToolbarSwatchReady(toolbarColor, -1);
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The post may run after the user has left, so a finishing screen loads no ads.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MS);
    }

    protected void setToolbarTitle(int titleId) {
        // Without a support action bar (toolbar disabled or absent) the title goes to the activity
        // itself.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The screens inflate their own menu and pass false: the base adds no items of its own then.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
