/*
 * Draws every cluster, even one with a single item, as a marker tinted by plan mode and titled
 * with its total bytes. The constructor builds the icons once: one bitmap per plan mode, made from
 * the marker drawable tinted with a theme colour. Each cluster marker takes its mode from the
 * first item, its title from the summed usage and its stacking order from the mode.
 */
package com.velnovel.android.mdm.client.common.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.UsageStatDisplayItem;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.ResourceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PlanClusterRenderer extends DefaultClusterRenderer<UsageStatDisplayItem> {

	private MapContext mapContext;
	private Map<PlanModeTypeEnum, Bitmap> bitmapByMode;
	private Resources resources;

	public PlanClusterRenderer(MapContext context, GoogleMap map,
			ClusterManager<UsageStatDisplayItem> clusterManager) {
		super(context.getContext(), map, clusterManager);
		this.mapContext = context;
		this.resources = mapContext.getContext().getResources();
		buildIcons();
	}

	@Override
	protected final boolean shouldRenderAsCluster(Cluster<UsageStatDisplayItem> cluster) {
		// Always true, so each cluster, even of size one, is drawn as one cluster marker.
		return true;
	}

	@Override
	protected final void onBeforeClusterItemRendered(UsageStatDisplayItem item, MarkerOptions markerOptions) {
		// Reaching this means an item was about to be drawn on its own, which this renderer
		// refuses by throwing.
		rejectNonClusters();
	}

	private static void rejectNonClusters() {
		throw new UnsupportedOperationException("there should only be clusters!");
	}

	@Override
	protected final void onBeforeClusterRendered(Cluster<UsageStatDisplayItem> cluster, MarkerOptions markerOptions) {
		// In a debuggable build the title shows the formatted size followed by the item count in
		// parentheses, for example three items give the size and then (3).
		setMarkerTitle(markerOptions, sumUsage(cluster), cluster.getSize());
		markerOptions.icon(iconFor(dominantMode(cluster)));
		markerOptions.snippet(dominantMode(cluster).name());
		// Mobile and Roaming markers draw above Wifi; any other mode keeps the zIndex already set
		// on the options.
		switch (dominantMode(cluster)) {
			case Mobile:
			case Roaming:
				markerOptions.zIndex(1.0F);
				break;
			case Wifi:
				markerOptions.zIndex(0.0F);
				break;
		}
	}

	private void setMarkerTitle(MarkerOptions markerOptions, long bytes, int count) {
		if (CommonUtils.isDebuggable(mapContext.getContext())) {
			// Locale.US keeps the count's digits in ASCII whatever the device locale.
			markerOptions.title(String.format(Locale.US, "%s (%d)", BinaryUnit.formatBytes(mapContext.getContext(), bytes), count));
		} else {
			markerOptions.title(BinaryUnit.formatBytes(mapContext.getContext(), bytes));
		}
	}

	private static long sumUsage(Cluster<UsageStatDisplayItem> cluster) {
		long total = 0;
		for (UsageStatDisplayItem u : cluster.getItems()) {
			total += u.getUsage().getBytesTotal();
		}
		return total;
	}

	private static PlanModeTypeEnum dominantMode(Cluster<UsageStatDisplayItem> cluster) {
		// Uses the first item's mode, so the cluster must hold at least one item, and a mixed
		// cluster takes whichever item its collection yields first.
		return cluster.getItems().iterator().next().getMode();
	}

    private BitmapDescriptor iconFor(PlanModeTypeEnum mode) {
        // A mode whose drawable failed to load has no entry in bitmapByMode.
        return BitmapDescriptorFactory.fromBitmap(bitmapByMode.get(mode));
    }

    private void buildIcons() {
        bitmapByMode = new HashMap<>();
        for (PlanModeTypeEnum mode : PlanModeTypeEnum.values()) {
            // The drawable is loaded again for each mode and tinted just before conversion, so
            // each bitmap carries its own colour.
            Drawable d = resources.getDrawable(R.drawable.ic_location_marker);
            if (d != null) {
                d.setTint(tintFor(mode));
                Bitmap b = ResourceUtils.toBitmap(d);
                bitmapByMode.put(mode, b);
            }
        }
    }

	private int tintFor(PlanModeTypeEnum mode) {
		// Any mode not listed here gets colour 0.
		int color = 0;
		switch (mode) {
			case Mobile:
				color = mobileColor();
				break;
			case Wifi:
				color = wifiColor();
				break;
			case Roaming:
				color = roamingColor();
				break;
		}
		return color;
	}

	private int mobileColor() {
		// Each colour comes from a theme attribute of the map context, so it follows the active
		// theme.
		return RowViewFactory.resolveThemeInt(mapContext.getContext(), R.attr.mobile);
	}

	private int roamingColor() {
		return RowViewFactory.resolveThemeInt(mapContext.getContext(), R.attr.roaming);
	}

	private int wifiColor() {
		return RowViewFactory.resolveThemeInt(mapContext.getContext(), R.attr.wifi);
	}
}
