/*
 * Feeds a RecyclerView navigation drawer from a list of PlanDetails and picks one of three row
 * layouts for each item from its getId value. The constructor flags the plan whose type label
 * matches the selected key as shared. It also resolves theme colors and badge drawables once, and
 * every bind reuses them. The holders share these adapter fields and the listener. Nav and alert
 * rows report row clicks through onNavItemClick with the plan type, and the share row's button
 * calls onAppStarted.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.PlanDetails;
import com.velnovel.android.mdm.client.common.interfaces.IAppLifecycle;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;

import java.util.List;

public final class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private IAppLifecycle listener;
    private String selectedKey;
    private Context context;
    private List<PlanDetails> items;

    public DrawerAdapter(Context context, List<PlanDetails> items, IAppLifecycle listener,
                         final String selectedKey) {
        this.listener = listener;
        this.context = context;
        this.items = items;
        // This must follow the items assignment, because updateSelection loops over this.items. It
        // changes the shared flag on the caller's PlanDetails objects in place.
        updateSelection(selectedKey);
        // These theme lookups happen once here rather than on every bind, using the theme of the
        // context passed in.
        this.warningBadgeDrawable =
                        RowViewFactory.getThemeDrawable(context, R.attr.warning_badge_circle_outlined);
        this.badgeDrawable = RowViewFactory.getThemeDrawable(context, R.attr.badge_circle_outlined);
        this.textColor = RowViewFactory.resolveThemeInt(context, R.attr.color_primary_2);
        this.iconColor = RowViewFactory.resolveThemeInt(context, R.attr.drawer_default_icon_color);
        this.selectedTextColor = RowViewFactory.resolveThemeInt(context, R.attr.color_primary_1);
        this.selectedIconColor = RowViewFactory.resolveThemeInt(context, R.attr.drawer_primary_icon_color);

    }

    private Drawable warningBadgeDrawable;
    private Drawable badgeDrawable;
    private int textColor;
    private int iconColor;
    private int selectedTextColor;
    private int selectedIconColor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * viewType comes from getItemViewType, which is the plan's id. Id 1 inflates the share row, 2
     * the alert row, and any other value the standard nav row, so a plan with id 5 gets a
     * NavItemViewHolder.
     */
    private DrawerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        DrawerViewHolder vh;
        View view;
        switch (viewType) {
            case 1:
                view = getInflater().inflate(R.layout.drawer_list_item_share, parent, false);
                vh = new ShareViewHolder(view);
                break;
            case 2:
                view = getInflater().inflate(R.layout.drawer_list_item_alert, parent, false);
                vh = new AlertViewHolder(view);
                break;
            default:
                view = getInflater().inflate(R.layout.drawer_list_item, parent, false);
                vh = new NavItemViewHolder(view);
                break;
        }
        return vh;
    }

    /**
     * Alert rows only record the plan and forward row clicks. They do not call super.bind, so the
     * divider on these rows is not updated by the plan's active state.
     */
    public final class AlertViewHolder extends DrawerViewHolder {

        AlertViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final PlanDetails plan) {
            item = plan;
            // A new listener is set on every bind, capturing the plan now bound, so a recycled row
            // reports its current plan.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                listener.onNavItemClick(plan.getPlanType());

                }
            });
        }

    }

    /**
     * Only the share button is wired, not the whole row. Its tap calls onAppStarted whatever plan
     * is bound.
     */
    public final class ShareViewHolder extends DrawerViewHolder {
        private final View shareButton;

        public ShareViewHolder(View itemView) {
            super(itemView);
            shareButton = itemView.findViewById(R.id.BtnShareApp);
        }

        @Override
        public void bind(final PlanDetails item) {
            super.bind(item);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAppStarted();
                }

            });

        }
    }

    public final class NavItemViewHolder extends DrawerViewHolder {

        private final TextView titleView;

        private final TextView iconView;

        private final View badgeView;

        private final TextView newBadgeView;

        public NavItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.nav_item_title);
            iconView = (TextView) itemView.findViewById(R.id.nav_item_icon);
            badgeView = itemView.findViewById(R.id.nav_item_badge);
            newBadgeView = (TextView) itemView.findViewById(R.id.new_feature_badge);

        }

        @Override
        public void bind(final PlanDetails plan) {
            // super.bind records the plan and sets the divider before the nav-specific fields are
            // filled.
            super.bind(plan);
            titleView.setText(plan.getName());
            iconView.setText(plan.getCode());
            // The shared flag was set by updateSelection for the plan matching the selected key,
            // and it picks the highlighted text and icon colors.
            if (plan.isShared()) {
                titleView.setTextColor(selectedTextColor);
                iconView.setTextColor(selectedIconColor);
            } else {
                titleView.setTextColor(textColor);
                iconView.setTextColor(iconColor);
            }


            // A limit of 1 shows the warning badge, 2 the normal badge, and any other value hides
            // the badge.
            switch (plan.getLimit()) {
                case 1:
                    showBadge(warningBadgeDrawable);

                    break;
                case 2:
                    showBadge(badgeDrawable);

                    break;
                default:
                    badgeView.setVisibility(View.GONE);

            }


            // This check then sets the final visibility: any nonzero limit ends VISIBLE. For
            // example, a limit of 3 is hidden by the default branch above, then shown here with
            // the background left by an earlier bind or the layout. A limit of 0 stays hidden.
            if (plan.getLimit() == 0) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);

            }

            // The "New" badge follows isLocked. Its text is set again on every bind.
            newBadgeView.setVisibility(plan.isLocked() ? View.VISIBLE : View.GONE);
            newBadgeView.setText(context.getResources().getString(R.string.New));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                listener.onNavItemClick(plan.getPlanType());
                }
            });
        }

        /**
         * Sets the drawable and makes the badge visible, so the badge appears in its matching
         * style for limits 1 and 2.
         */
        private void showBadge(Drawable drawable) {
            badgeView.setBackground(drawable);


            badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Base for all three row holders. It keeps its own itemView reference and finds the divider.
     * bind uses divider without a null check, so every layout whose holder runs this bind needs an
     * R.id.divider view.
     */
    public class DrawerViewHolder extends RecyclerView.ViewHolder {

        protected final View itemView;
        protected final android.view.View divider;
        protected PlanDetails item;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            divider = itemView.findViewById(R.id.divider);
        }

        public void bind(final PlanDetails item) {

            this.item = item;
            // The divider shows only for active plans and is hidden otherwise, which also resets
            // recycled rows.
            divider.setVisibility(item.isActive() ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder only creates DrawerViewHolder subclasses.
        this.bindItem((DrawerViewHolder) holder, position);
    }

    private void bindItem(DrawerViewHolder holder, int position) {
        holder.bind(items.get(position));

    }

    @Override
    public int getItemViewType(int position) {
        // The plan id doubles as the view type, so ids 1 and 2 select the share and alert layouts.
        return items.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets shared on each plan whose type label equals the key and clears it on all others. If
     * several plans have the same label, all of them are flagged.
     */
    private void updateSelection(String selectedKey) {
        this.selectedKey = selectedKey;
        for (PlanDetails plan : this.items) {
            plan.setShared(plan.getPlanType().getLabel().equals(this.selectedKey));
        }
    }

    /**
     * The inflater is created on first use from the stored context and reused after that.
     */
    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }
}
