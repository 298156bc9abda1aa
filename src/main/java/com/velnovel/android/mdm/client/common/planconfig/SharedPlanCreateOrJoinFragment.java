/*
 * Shows the choice between creating and joining a shared plan and forwards each tap to the
 * attached context, which must implement ISharedPlanCreateOrJoin. The listener is taken in
 * onAttach and cleared in onDetach. The layout is inflated in onCreateView, and its two buttons
 * are wired in onViewCreated, each posting its callback 300 ms later.
 */
package com.velnovel.android.mdm.client.common.planconfig;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;

public final class SharedPlanCreateOrJoinFragment extends Fragment {
    /**
     * Callbacks the host receives; each tap produces at most one call, after the delay.
     */
    public interface ISharedPlanCreateOrJoin {
        void onCreatePlanRequested();

        void onJoinPlanRequested();
    }

    private ViewGroup root;

    /**
     * Non-null only between onAttach and onDetach; the delayed runnables read it when they run,
     * not when the tap happens.
     */
    private ISharedPlanCreateOrJoin listener;

    public static SharedPlanCreateOrJoinFragment newInstance() {
        return new SharedPlanCreateOrJoinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The false argument leaves adding the view to the container to the fragment framework.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_plan_setup_shared, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupButtons();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails as soon as the fragment attaches.
        if (!(context instanceof ISharedPlanCreateOrJoin)) {
            throw new RuntimeException(context.toString() + " must implement ISharedPlanCreateOrJoin");
        }
        listener = (ISharedPlanCreateOrJoin) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void setupButtons() {
        View createPlan = root.findViewById(R.id.create_shared_plan_button);
        View joinPlan = root.findViewById(R.id.join_shared_plan_button);

        createPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The callback runs 300 ms after the tap. If the fragment detaches within that
                // window, listener is null and the call is skipped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onCreatePlanRequested();
                    }
                }, 300L);
            }
        });

        joinPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same 300 ms delay and null guard as the create button. The no-argument Handler
                // uses the calling thread's looper, here the main thread that runs click
                // listeners.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onJoinPlanRequested();
                    }
                }, 300L);
            }
        });
    }
}
