package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.MapSeries;
import com.velnovel.android.mdm.client.common.data.UsageStatDisplayItem;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.map.MapContext;
import com.velnovel.android.mdm.client.common.map.PlanClusterManager;
import com.velnovel.android.mdm.client.common.map.PlanClusterRenderer;
import com.velnovel.android.mdm.client.common.utils.MapReadyTracker;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Map Fragment is responsible for displaying map with usage log
 */
public final class MapFragment extends BaseFragment
        implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<UsageStatDisplayItem>,
        ClusterManager.OnClusterInfoWindowClickListener<UsageStatDisplayItem>, ClusterManager.OnClusterItemClickListener<UsageStatDisplayItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<UsageStatDisplayItem>, MapReadyTracker.ReadyListener {
    /**
     * tag for debug and logs
     */
    private static final String LOG_TAG = "MapFragment";

    /**
     * Provides the region the map zooms to
     */
    private MapContext MapContext;

    /**
     * The GoogleMap instance
     */
    private GoogleMap googleMap;

    /**
     * The LayoutInflater instance
     */
    private LayoutInflater layoutInflater;

    /**
     * The current activity
     */
    private FragmentActivity hostActivity;

    /**
     * The view container
     */
    private View mapView;

    /**
     * The spinner view shown while the map is loading
     */
    private View loadingSpinner;

    /**
     * The list of all displayed markers
     */
    private List<UsageStatDisplayItem> markers;

    /**
     * The manager in charge of clustering
     */
    private ClusterManager<UsageStatDisplayItem> clusterManager;

    /**
     * The currently opened marker
     */
    private Marker selectedMarker;

    /**
     * Used to buffer the series until map is ready
     */
    private Pair<List<IUsageSeries>, Boolean> pendingSeries;

    /**
     * Tracks the ready state of the map
     */
    private MapReadyTracker mapLoadHelper;

    //------------------------------

    /**
     * Creates a new instance
     */
    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        mapView = layoutInflater.inflate(R.layout.map, container, false);
        // The view starts hidden and only becomes visible through showMap(), so the host decides
        // when the map appears.
        mapView.setVisibility(View.INVISIBLE);
        return mapView;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity = getActivity();

        // spinner
        loadingSpinner = view.findViewById(R.id.spinner_map_loading);
        // The spinner stays up until the map's loaded callback registered in onMapReady hides it.
        loadingSpinner.setVisibility(View.VISIBLE);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives asynchronously, so googleMap, markers and clusterManager stay null
        // until then and nothing may touch them earlier.
        mapFragment.getMapAsync(this);

        // The tracker, not onMapReady alone, decides readiness; showSeries buffers until it
        // reports ready and onReady flushes the buffer.
        mapLoadHelper = new MapReadyTracker(mapFragment, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        googleMap = map;

        // A null map leaves markers and clusterManager unset, so displaySeries must never run in
        // that case.
        if (googleMap != null) {
            // set up map attributes
            googleMap.clear();
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // update visibility of the spinner
                    loadingSpinner.setVisibility(View.GONE);
                }
            });

            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // adds the marker title to the map
                    View markerView = layoutInflater.inflate(R.layout.map_marker_title, null);
                    TextView textView = markerView.findViewById(R.id.text_view);
                    textView.setText(marker.getTitle());

                    // sets the background depending on the type of marker clicked
                    if (marker.getSnippet().equalsIgnoreCase(PlanModeTypeEnum.Mobile.name())) {
                        textView.setBackgroundColor(MapFragment.this.resolveThemeAttribute(R.attr.mobile));
                    } else if (marker.getSnippet().equalsIgnoreCase(PlanModeTypeEnum.Wifi.name())) {
                        textView.setBackgroundColor(MapFragment.this.resolveThemeAttribute(R.attr.wifi));
                    } else if (marker.getSnippet().equalsIgnoreCase(PlanModeTypeEnum.Roaming.name())) {
                        textView.setBackgroundColor(MapFragment.this.resolveThemeAttribute(R.attr.roaming));
                    }

                    // Disabled so the title view does not react to touches; marker clicks are
                    // handled by the listener in setupMarkerListener.
                    markerView.setEnabled(false); // make the marker unclickable
                    return markerView;
                }

                // Returning null keeps the platform's default window contents; the view from the
                // other method is used as the whole window.
                @Override
                public View getInfoContents(Marker marker) {
                    // do nothing
                    return null;
                }
            });

            markers = new ArrayList<>();

            // initialize cluster manager
            initClusterManager();

            // Handing the map to the tracker comes last so the cluster manager exists before
            // readiness can trigger a flush.
            mapLoadHelper.setMap(map);
        }
    }

    @Override
    public void onReady() {
        // map is now ready, flush buffered series to screen
        flushPendingSeries();
    }

    /**
     * Called when the Fragment is attached to the activity
     *
     * @param context The parent Context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement MapContext the field stays null and animateToBounds
            // and the renderer will receive null; only a warning is logged.
            MapContext = (MapContext) context;
        } catch (ClassCastException e) {
            Logger.logWarning(LOG_TAG, "Underlying context should implement IRegionDelegate interface");
        }
    }

    /**
     * Displays the series on the current map
     *
     * @param series      list of {@link IUsageSeries}
     * @param animateZoom true if animation should occur
     */
    private void displaySeries(List<IUsageSeries> series, boolean animateZoom) {
        // clear markers
        markers.clear();
        // Markers and cluster items are both cleared so each call replaces the previous series
        // rather than adding to it.
        clusterManager.clearItems();

        // create new usage stats from series
        for (IUsageSeries usageSeries : series) {
            // Every series passed in must be a MapSeries or this cast throws.
            MapSeries mapSeries = (MapSeries) usageSeries;

            if (mapSeries.isPrimary()) {
                // Only stats that are not zero-rated become markers; hidden series contribute
                // nothing.
                for (IUsageStat stat : mapSeries.getStats(UsageFilterEnum.NonZeroRatedOnly)) {
                    UsageStatDisplayItem item = new UsageStatDisplayItem(getContext(), stat, mapSeries.getPlanMode());
                    markers.add(item);
                }
            }
        }

        // adds all markers to the clusterer
        for (UsageStatDisplayItem item : markers) {
            clusterManager.addItem(item);
        }

        if (animateZoom) {
            // When animating, clustering is redone from the camera callbacks once the move ends or
            // is cancelled.
            animateToBounds();
        } else {
            clusterManager.cluster();
        }

        // close the info window of the previously selected marker
        if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }
    }

    /**
     * Displays the series on the map, or buffers them until the map is ready
     *
     * @param series      list of {@link IUsageSeries}
     * @param animateZoom true if animation should occur
     */
    public void showSeries(List<IUsageSeries> series, boolean animateZoom) {
        // Before readiness only the latest call is kept; earlier buffered series are overwritten
        // and never shown.
        if (mapLoadHelper.isReady()) {
            // map is ready, display data immediately
            displaySeries(series, animateZoom);
        } else {
            // buffer until map is ready
            pendingSeries = new Pair<>(series, animateZoom);
        }
    }

    /**
     * Displays the buffered series
     */
    private void flushPendingSeries() {
        if (pendingSeries != null) {
            displaySeries(pendingSeries.first, pendingSeries.second);
            // Cleared after display so a second ready notification does not redraw the same data.
            pendingSeries = null;
        }
    }

    /**
     * Marks the map as ready
     */
    public void setMapReady() {
        mapLoadHelper.setReady();
    }

    /**
     * Shows the map view
     */
    public void showMap() {
        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the map view
     */
    public void hideMap() {
        if (mapView != null) {
            mapView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Initialize cluster manager with listeners
     */
    private void initClusterManager() {
        clusterManager = new ClusterManager<>(hostActivity, googleMap);

        // the cluster manager listens to the map
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);

        // this class needs to implement listeners
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // use custom algorithm
        PlanClusterManager<UsageStatDisplayItem> clusterAlgorithm = new PlanClusterManager<>();

        // use custom renderer
        PlanClusterRenderer renderer = new PlanClusterRenderer(MapContext, googleMap, clusterManager);
        // The renderer needs the same map and manager, and both renderer and algorithm are set
        // before any item is added.
        clusterManager.setRenderer(renderer);
        clusterManager.setAlgorithm(clusterAlgorithm);

        setupMarkerListener();
    }

    /**
     * When user clicks on a marker, show the info title. When they click again, close it
     */
    private void setupMarkerListener() {
        selectedMarker = null;

        clusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Clicking the open marker closes it and clears the selection; clicking any other
                // marker closes the old window and opens the new one.
                if (selectedMarker != null) {
                    if (selectedMarker.isInfoWindowShown()) {
                        selectedMarker.hideInfoWindow();

                        if (selectedMarker.equals(marker)) {
                            selectedMarker = null;
                            return true;
                        }
                    }
                }

                marker.showInfoWindow();
                selectedMarker = marker;
                // Returning true consumes the click so the default camera move and window toggle
                // do not also run.
                return true;
            }
        });
    }

    /**
     * Performs an animated zoom to the given bounds
     */
    private void animateToBounds() {
        try {
            // Needs MapContext bounds; any exception, including from an empty bounds or an
            // unlaid-out map, is logged and the zoom is skipped without reclustering.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(MapContext.getBounds(), getMapPadding());
            googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    clusterManager.cluster();
                }

                @Override
                public void onCancel() {
                    clusterManager.cluster();
                }
            });
        } catch (Exception e) {
            Logger.logWarning(LOG_TAG, Logger.format("Google maps has thrown an exception without documenting it [%s]",
                    new Object[]{e.getMessage()}));
        }
    }

    // The four cluster listeners take no action of their own: false lets the map's default
    // handling run.
    @Override
    public boolean onClusterClick(Cluster<UsageStatDisplayItem> cluster) {
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<UsageStatDisplayItem> cluster) {
    }

    @Override
    public boolean onClusterItemClick(UsageStatDisplayItem item) {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(UsageStatDisplayItem item) {
    }

    private int getMapPadding() {
        // Padding in pixels keeps markers away from the map edges after zooming to bounds.
        return getResources().getDimensionPixelSize(R.dimen.map_padding);
    }
}
