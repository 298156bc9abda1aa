package com.velnovel.android.mdm.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.DataAllocationActivity;
import com.velnovel.android.mdm.client.common.activity.DataRolloverActivity;
import com.velnovel.android.mdm.client.common.activity.SetHourActivity;
import com.velnovel.android.mdm.client.common.activity.SetPlanActivity;
import com.velnovel.android.mdm.client.common.activity.ZeroRateAppActivity;
import com.velnovel.android.mdm.client.common.activity.ZeroRatedTimeActivity;
import com.velnovel.android.mdm.client.common.adapters.FabMenuAdapter;
import com.velnovel.android.mdm.client.common.adapters.PlanCardAdapter;
import com.velnovel.android.mdm.client.common.data.PlanListItem;
import com.velnovel.android.mdm.client.common.data.PopupMenuItem;
import com.velnovel.android.mdm.client.common.interfaces.IPlanConfigHolder;
import com.velnovel.android.mdm.client.common.interfaces.IPlanConfigListener;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment displaying all plans
 *
 */
public final class MyPlansFragment extends BaseFragment implements IPlanConfigListener {
    /**
     * Holds reference to {@link IPlanConfig}
     */
    private static IPlanConfigHolder planListener;

    /**
     * The root view of the layout
     */
    private View rootView;

    /**
     * A view positioned below FAB button to support click on background
     */
    private View overlay;

    /**
     * The FAB button anchoring the menu
     */
    private FloatingActionButton addPlanFab;

    /**
     * The anchor view of the popup menu
     */
    private View menuAnchor;

    /**
     * Whether the popup menu is currently open
     */
    private boolean menuOpen;

    /**
     * List of menu items to store in the adapter
     */
    private List<PopupMenuItem> popupItems;

    /**
     * Adapter to provide list of items for the popup menu
     */
    private FabMenuAdapter popupAdapter;

    /**
     * Displays popup menu to present choice to create new plans
     */
    private ListPopupWindow popupMenu;

    /**
     * No plans created yet
     */
    private View emptyView;

    /**
     * List of plans added by the user
     */
    private List<PlanListItem> planItems;

    /**
     * Adapter to list displays active plans
     */
    private PlanCardAdapter planAdapter;

    /**
     * The recycler view which displays list of plans
     */
    private RecyclerView planRecyclerView;

    /**
     * Interpolator used to animate FAB rotation
     */
    private OvershootInterpolator overshootInterpolator;

    /**
     * Holds config until the request to clear existing plan is confirmed
     */
    private IPlanConfig pendingConfig;

    /**
     * Holds the type of pending action
     */
    private int pendingAction;

    /**
     * Whether the popup menu should be opened automatically once the layout is done
     */
    private boolean autoOpenFab;

    /**
     * Factory method to pass arguments and create MyPlansFragment
     */
    public static MyPlansFragment newInstance(boolean openFab, IPlanConfigHolder planHolder) {
        MyPlansFragment fragment = new MyPlansFragment();

        // pass to fragment
        Bundle args = new Bundle();
        args.putBoolean("extra.auto.open.fab", openFab);
        fragment.setArguments(args);

        // Static, so the last holder passed to any instance is shared by all instances; a host
        // that is itself a holder replaces it on attach.
        planListener = planHolder;
        return fragment;
    }

    /**
     * Class constructor
     */
    public MyPlansFragment() {
        menuOpen = false;
        planItems = new ArrayList<>();

        // fab up/down
        autoOpenFab = false;
        // Pending action codes: 0 and 1 open shared-plan setup, 2 selects a plan, 3 opens
        // allocation, 4 handles an expired pin; -1 is none.
        pendingAction = -1; // -1 means none
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fab rotation
        overshootInterpolator = new OvershootInterpolator();

        // check if fab needs to pop up
        Bundle args = getArguments();

        if (args != null) {
            autoOpenFab = args.getBoolean("extra.auto.open.fab", false);
            // Removed so a recreated fragment does not auto-open the menu again.
            getArguments().remove("extra.auto.open.fab");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_plans, container, false);

        // add listener for FAB button open state
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver observer = rootView.getViewTreeObserver();

                // Runs on the first layout only; the menu needs the anchor to be laid out before
                // it can be shown.
                if (autoOpenFab) {
                    // show popup menu
                    if (popupAdapter.getCount() > 0) {
                        showPopupMenu();
                    }

                    // Reset after showPopupMenu, which reads this flag to skip the rotation
                    // animation for the automatic open.
                    autoOpenFab = false;
                }

                // remove listener to avoid continued listening
                observer.removeOnGlobalLayoutListener(this);
            }
        });

        // get each component
        menuAnchor = rootView.findViewById(R.id.menu_anchor);
        emptyView = rootView.findViewById(R.id.empty_view);
        addPlanFab = rootView.findViewById(R.id.plans_fab);

        // create empty list for a start
        popupItems = new ArrayList<>();
        popupAdapter = new FabMenuAdapter(getActivity(), popupItems);

        // set up the recycler view with the plan cards
        planRecyclerView = rootView.findViewById(R.id.plan_list);
        planAdapter = new PlanCardAdapter(getActivity(), planItems, this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

        planRecyclerView.setItemAnimator(itemAnimator);
        planRecyclerView.setLayoutManager(layoutManager);
        planRecyclerView.setAdapter(planAdapter);

        // Both views stay hidden until refreshPlanList decides which one applies.
        emptyView.setVisibility(View.GONE);
        planRecyclerView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        overlay = view.findViewById(R.id.overlay);

        popupMenu = new ListPopupWindow(getActivity());
        popupMenu.setAnchorView(menuAnchor);
        popupMenu.setModal(true);
        popupMenu.setAdapter(popupAdapter);
        popupMenu.setDropDownGravity(Gravity.TOP);

        // offset the menu horizontally relative to the FAB
        final int buttonWidth = getResources().getDimensionPixelOffset(R.dimen.fab_size_normal);
        final int itemWidth = getResources().getDimensionPixelSize(R.dimen.popup_menu_width);
        // Shifts the menu left by its width minus half the FAB. Example: width 200 and FAB 56 give
        // an offset of -172.
        final int horizontalOffset = (itemWidth - buttonWidth / 2) * -1;
        popupMenu.setHorizontalOffset(horizontalOffset);

        // menu width
        popupMenu.setContentWidth(getResources().getDimensionPixelSize(R.dimen.popup_menu_width));
        popupMenu.setBackgroundDrawable((Drawable) null);

        // Style the menu to suit android versions
        int direction = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? -1 : 1;
        int topOffset = direction * getResources().getDimensionPixelSize(R.dimen.fab_menu_vertical_padding);
        popupMenu.setVerticalOffset(topOffset);

        // API 21 only
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            popupMenu.setAnimationStyle(-1);
        }

        addPlanFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuOpen) {
                    closePopupMenu();
                } else {
                    showPopupMenu();
                }
            }
        });

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupMenu();
            }
        });

        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closePopupMenu();

                // forward to setup activity
                PopupMenuItem popupMenuItem = popupAdapter.getItem(position);
                openSetupActivity(popupMenuItem.getType());
            }
        });

        // refresh if plans are already loaded
        if (planListener != null && planListener.isPlanLoaded()) {
            refreshAll();
        }
    }

    /**
     * Called when the Fragment is attached to the activity
     *
     * @param context The parent Context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IPlanConfigHolder) {
            planListener = (IPlanConfigHolder) context;
        }
    }

    /**
     * Closes the popup menu when the Fragment is detached
     */
    @Override
    public void onDetach() {
        Activity host = getActivity();
        // Resets the toolbar alpha, the overlay and the synced flag before the activity is lost.
        closePopupMenu();
        super.onDetach();
        if (planListener == host) {
            planListener = null;
        }
    }

    /**
     * Invoked when plan configs are loaded
     */
    public void refreshAll() {
        if (planListener != null) {
            // views may not be created yet
            if (addPlanFab != null && popupAdapter != null) {
                refreshPopupItems();
                refreshPlanList();
            }
        }
    }

    /**
     * Opens the popup menu for creating a plan
     */
    private void showPopupMenu() {
        popupMenu.show();

        if (autoOpenFab) {
            // no animate this time
            addPlanFab.setRotation(135.0f);
        } else {
            ViewCompat.animate(addPlanFab)
                    .rotation(135.0f)
                    .withLayer()
                    .setDuration(300L)
                    .setInterpolator(overshootInterpolator)
                    .start();
        }

        menuOpen = true;

        // make background dark
        getActivity().findViewById(R.id.toolbar_container).setAlpha(0.5f);
        overlay.setVisibility(View.VISIBLE);

        // let activity know that menu is open
        planListener.setPlanSynced(true);
    }

    /**
     * Binds the plans to the list
     */
    private void refreshPlanList() {
        IPlanConfig mobilePlan = planListener.getPlanConfigForMode(PlanModeTypeEnum.Mobile);
        IPlanConfig roamingPlan = planListener.getPlanConfigForMode(PlanModeTypeEnum.Roaming);

        // display plan items using plan card
        planItems.clear();

        if (mobilePlan.getIsConfigured()) {
            if (mobilePlan.getIsShared()) {
                // A shared mobile plan must be a SharedPlanPlanConfig or this cast throws.
                SharedPlanPlanConfig sharedPlan = (SharedPlanPlanConfig) mobilePlan;
                SharedPlanGroup sharedPlanGroup = sharedPlan.getSharedPlanGroup();
                planItems.add(new PlanListItem(mobilePlan, planListener.getPlanLimit(PlanModeTypeEnum.Mobile), planListener.getPlanDay(), sharedPlanGroup));
            } else {
                planItems.add(new PlanListItem(mobilePlan, planListener.getPlanLimit(PlanModeTypeEnum.Mobile)));
            }
        }

        if (roamingPlan.getIsConfigured()) {
            planItems.add(new PlanListItem(roamingPlan, planListener.getPlanLimit(PlanModeTypeEnum.Roaming)));
        }

        // Notifies the adapter that planItems changed; the list is shared with it, so it is
        // mutated in place rather than replaced.
        planAdapter.notifyDataSetChanged();

        // toggle visibility of the empty view
        emptyView.setVisibility(planItems.isEmpty() ? View.VISIBLE : View.GONE);
        planRecyclerView.setVisibility(planItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Updates contents of the popup menu items. Will change the position of the FAB
     */
    private void refreshPopupItems() {
        IPlanConfig mobilePlan = planListener.getPlanConfigForMode(PlanModeTypeEnum.Mobile);
        IPlanConfig roamingPlan = planListener.getPlanConfigForMode(PlanModeTypeEnum.Roaming);

        // refresh popup items tied to the adapter list
        popupItems.clear();

        if (!mobilePlan.getIsConfigured()) {
            // Type codes match openSetupActivity: 1 regular, 2 roaming, 3 shared; a configured
            // mobile plan removes both the regular and shared choices.
            popupItems.add(new PopupMenuItem(1, getString(R.string.MyPlans_PopupMenu_Regular_Plan), R.string.ic_mobile));
            popupItems.add(new PopupMenuItem(3, getString(R.string.MyPlans_PopupMenu_Shared_Plan), R.string.ic_shared));
        }

        if (!roamingPlan.getIsConfigured()) {
            popupItems.add(new PopupMenuItem(2, getString(R.string.MyPlans_PopupMenu_Roaming_Plan), R.string.ic_roaming));
        }

        popupAdapter.notifyDataSetChanged();

        // adjust FAB position
        CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams) addPlanFab.getLayoutParams();

        if (popupItems.isEmpty()) {
            // With nothing to add, the anchor is cleared and the FAB hidden, so the menu cannot be
            // opened.
            fabLayoutParams.setBehavior(null);
            addPlanFab.requestLayout();
            addPlanFab.setVisibility(View.GONE);
        } else {
            addPlanFab.requestLayout();
            addPlanFab.setVisibility(View.VISIBLE);
        }

        // adjust vertical offset of menu if API >= 24
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // A single item uses its own padding so the menu still lines up with the FAB.
            if (popupAdapter.getCount() == 1) {
                int topOffset = getResources().getDimensionPixelSize(R.dimen.fab_menu_padding_one_item) * -1;
                popupMenu.setVerticalOffset(topOffset);
            } else {
                int topOffset = getResources().getDimensionPixelSize(R.dimen.fab_menu_vertical_padding) * -1;
                popupMenu.setVerticalOffset(topOffset);
            }
        }
    }

    /**
     * Opens the set plan activity for the given setup type
     *
     * @param setupType the type of plan to set up, 0 for none
     */
    private void openSetupActivity(int setupType) {
        // Shared setup with slots active first clears existing plans; handlePendingAction resumes
        // it with action 0 once the clearing is confirmed.
        if (setupType == 3 && planListener.getSlots()) {
            // clear plans first, then continue
            pendingAction = 0;
            planListener.clearPlans();
        } else if (setupType != 0) {
            Intent intent = new Intent(getActivity(), SetPlanActivity.class);
            intent.putExtra("intent.setup.type", setupType);

            // if slots are active, disable roaming option
            intent.putExtra("intent.allow.roaming.data", !planListener.getSlots());

            startActivity(intent);

            Activity planActivity = getActivity();
            planActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
        }
    }

    public boolean closeMenuIfOpen() {
        if (menuOpen) {
            closePopupMenu();
            return true;
        }

        return false;
    }

    /**
     * Closes the popup menu
     */
    public void closePopupMenu() {
        // Safe to call before onViewCreated; nothing happens until the popup exists.
        if (popupMenu != null) {
            popupMenu.dismiss();

            menuOpen = false;

            ViewCompat.animate(addPlanFab)
                    .rotation(0f)
                    .withLayer()
                    .setDuration(300L)
                    .setInterpolator(overshootInterpolator)
                    .start();

            getActivity().findViewById(R.id.toolbar_container).setAlpha(1.0f);
            overlay.setVisibility(View.GONE);

            // let activity know that menu is closing
            planListener.setPlanSynced(false);
        }
    }

    /**
     * Starts the add new plan flow
     */
    public void openNewPlan() {
        planListener.reloadPlans();

        Intent intent = new Intent(getActivity(), SetPlanActivity.class);
        intent.putExtra("intent.setup.type", 4);
        startActivity(intent);

        Activity planActivity = getActivity();
        planActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
    }

    /**
     * Runs the pending action
     *
     * @param granted if granted, proceed with the next action
     */
    public void handlePendingAction(boolean granted) {
        if (granted) {
            switch (pendingAction) {
                case 0:
                case 1:
                    // open the shared plan setup after a short delay
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            openSetupActivity(3);
                        }
                    }, 300);

                    break;
                case 2:
                    // open plan
                    planListener.setPlanConfig((PlanConfig) pendingConfig);
                    break;
                case 3:
                    // show allocation activity for pending type
                    Intent intent = new Intent(getActivity(), DataAllocationActivity.class);
                    intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) pendingConfig.getPlanModeType());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
                    break;
                case 4: // expired pin of a shared plan
                    SharedPlanPlanConfig sharedPlan = (SharedPlanPlanConfig) pendingConfig;
                    SharedPlanGroup sharedPlanGroup = sharedPlan.getSharedPlanGroup();

                    // Falls into default, which only breaks, so the fallthrough has no further
                    // effect.
                    planListener.setNotificationsEnabled(sharedPlanGroup.getAmGroupOwner());
                default:

                    break;
            }
        }

        // not pending anymore
        pendingAction = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlanAdded(IPlanConfig planConfig) {
        // calculate setup type depending on type and availability of slot
        int setupType = -1;

        switch (planConfig.getPlanModeType()) {
            case Mobile:
                setupType = 1;

                // check if the user wants to make this a shared plan
                if (planConfig.getIsShared()) {
                    // check slots gatekeeper
                    if (planListener.getSlots()) {
                        // clear plans first
                        pendingAction = 1;
                        planListener.clearPlans();
                        return;
                    }

                    setupType = 3;
                }

                break;
            case Roaming:
                setupType = 2;
                break;
            default:
                setupType = 0;
                break;
        }

        final int finalSetupType = setupType;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                openSetupActivity(finalSetupType);
            }
        }, 300);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlanUpdated(IPlanConfig planConfig) {
        if (planConfig.getIsShared()) {
            SharedPlanPlanConfig sharedPlan = (SharedPlanPlanConfig) planConfig;
            SharedPlanGroup sharedPlanGroup = sharedPlan.getSharedPlanGroup();

            // check if the pin has expired
            if (sharedPlanGroup.getHasPinExpired()) {
                // With slots active, plans are cleared first and the expired pin is handled in
                // handlePendingAction case 4.
                if (planListener.getSlots()) {
                    pendingAction = 4;
                    pendingConfig = planConfig; // tied to pending action
                    planListener.clearPlans();
                    return;
                } else {
                    planListener.setNotificationsEnabled(sharedPlanGroup.getAmGroupOwner());
                }
            } else {
                // show share dialog
                ViewHelper.sharePlanPin(getActivity(), sharedPlanGroup.getGroupPin());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlanRemoved(IPlanConfig planConfig) {
        planListener.replacePlanConfig(planConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlanSelected(IPlanConfig planConfig) {
        // open plan
        if (planListener.getSlots()) {
            pendingAction = 2;
            pendingConfig = planConfig; // tied to pending action
            planListener.clearPlans();
        } else {
            planListener.setPlanConfig((PlanConfig) planConfig);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlanIndexed(IPlanConfig planConfig, int index) {
        Intent i = null;

        switch (index) {
            case 0:
                // hours
                i = new Intent(getActivity(), SetHourActivity.class);
                i.putExtra("PLAN_CONFIG", (Serializable) planConfig);
                break;
            case 1:
                // zero rate app
                i = new Intent(getActivity(), ZeroRateAppActivity.class);
                i.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                break;
            case 2:
                // zero rate time
                i = new Intent(getActivity(), ZeroRatedTimeActivity.class);
                i.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                break;
            case 3:
                i = new Intent(getActivity(), DataRolloverActivity.class);
                i.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                break;
            case 4:
                // With slots active no activity opens here; allocation opens later through pending
                // action 3.
                if (planListener.getSlots()) {
                    // clear plans first, then continue with the pending action
                    pendingAction = 3;
                    pendingConfig = planConfig;
                    planListener.clearPlans();
                } else {
                    i = new Intent(getActivity(), DataAllocationActivity.class);
                    i.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) planConfig.getPlanModeType());
                }
            // Any index outside 0 to 4 leaves the intent null, so nothing is started.
            default:

                break;
        }

        if (i != null) {
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
        }
    }

    /**
     * Queries the popup menu to see whether to select an item
     *
     * @param query should correspond to a title context
     */
    public void selectPopupItem(String query) {
        // get id of query found
        int index = -1;

        for (int i = 0; i < popupItems.size(); i++) {
            String title = popupItems.get(i).getTitle();

            // The first title containing the query is selected; a null query would throw, and an
            // empty one matches the first item.
            if (title.contains(query)) {
                index = i;

                break;
            }
        }

        if (index >= 0) {
            // update selection on the popup menu
            popupMenu.setSelection(index);
        }
    }
}
