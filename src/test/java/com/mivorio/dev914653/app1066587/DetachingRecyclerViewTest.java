/*
 * Checks that the DetachingRecyclerView in the audio_main layout gives up its adapter once it is
 * taken out of its parent. The test inflates the layout in a Robolectric activity, attaches a
 * three-row adapter and confirms it is set. It then removes the view from its parent and expects
 * getAdapter to return null.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void listOfAudioMainDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before setContentView so that the inflated layout resolves its
        // attributes against it.
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.audio_main);
        DetachingRecyclerView list = (DetachingRecyclerView) activity.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // This baseline matters: without it, the null check below would also pass for a view that
        // never held an adapter.
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        // Removing the view from its parent detaches it from the window, and the adapter must
        // already be gone when removeView returns.
        assertNull(list.getAdapter());
    }
}
