/*
 * Groups map items into clusters for android-maps-utils and never mixes plan modes. Each mode
 * keeps an insertion-ordered list of entries plus a quadtree over the same entries in projected
 * 0-1 coordinates. Adding appends to both; removing rebuilds that mode's tree. getClusters walks
 * each list greedily and pulls every still-free entry inside a zoom-scaled square into the current
 * cluster, recording the smallest and largest per-cluster byte totals in minSum and maxSum. Every
 * method reads and writes the two maps only under the instance lock.
 */
package com.velnovel.android.mdm.client.common.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PlanClusterManager<T extends PlanClusterItem> implements Algorithm<T> {

    /**
     * Cluster span, which getClusters divides by 256 times 2^zoom to get projected units.
     */
    private static final int BUCKET_SIZE = 30;
    /**
     * A world width of 1.0 maps positions into the same 0-1 square that each quadtree covers.
     */
    private static final SphericalMercatorProjection gridSize = new SphericalMercatorProjection(1.0);

    private final HashMap<PlanModeTypeEnum, List<ClusterEntry<T>>> itemsByMode = new HashMap<>();
    private final HashMap<PlanModeTypeEnum, PointQuadTree<ClusterEntry<T>>> indexByMode = new HashMap<>();
    /**
     * Starting at the extremes lets the first cluster total replace both values; both are reset on
     * each getClusters call.
     */
    private long minSum = Long.MAX_VALUE;
    private long maxSum = Long.MIN_VALUE;

    @Override
    public final void addItem(final T item) {
        insert(item);
    }

    private synchronized void insert(T item) {
        PlanModeTypeEnum mode = item.getMode();
        ClusterEntry<T> clusterEntry = new ClusterEntry<>(item);
        addToList(mode, clusterEntry);
        addToIndex(mode, clusterEntry);
    }

    @Override
    public final void addItems(Collection<T> items) {
        // Each item takes the lock separately, so another thread can see a batch that is only
        // partly added.
        for (T i :  items)
            insert(i);
    }

    @Override
    public final synchronized void removeItem(T item) {
        // Algorithm in android-maps-utils 0.5 also asks for removal: drop the item's entry from
        // its mode's list and index.
        List<ClusterEntry<T>> bucket = itemsByMode.get(item.getMode());
        if (bucket == null)
            return;
        // The index finds entries by equals, which entries do not answer for each other: rebuild it.
        if (bucket.removeIf(entry -> entry.item.equals(item))) {
            // Dropping the tree first means a list that is now empty gets no tree, so getClusters
            // skips that mode. removeIf drops every entry whose item equals the given one.
            indexByMode.remove(item.getMode());
            for (ClusterEntry<T> entry : bucket)
                addToIndex(item.getMode(), entry);
        }
    }

    @Override
    public final synchronized void clearItems() {
        itemsByMode.clear();
        indexByMode.clear();
    }

    @Override
    public final Set<? extends Cluster<T>> getClusters(double zoom) {
        // calculate radius from grid size and zoom (translation to planet coordinates (0-1))
        double radius = (double) BUCKET_SIZE / (Math.pow(2, zoom) * 256);
        Set<Cluster<T>> clusters = new HashSet<>();
        // reset bounds
        resetBounds();
        // lock - in case someone adds/removes while we're iterating
        synchronized (this) {
            // A mode with a list but no tree, such as one emptied by a removal, adds no clusters.
            for (PlanModeTypeEnum mode : itemsByMode.keySet()) {
                List<ClusterEntry<T>> bucket = itemsByMode.get(mode);
                PointQuadTree<ClusterEntry<T>> index = indexByMode.get(mode);
                // anything there?
                if (bucket != null && index != null)
                    clusters.addAll(clusterBucket(bucket, index, radius));
            }
        }

        return clusters;
    }

    @Override
    public final synchronized Collection<T> getItems() {
        // Returns a new list, grouped by mode in the map's unspecified order and by insertion
        // order within each mode.
        List<T> tracked = new ArrayList<>();
        for (List<ClusterEntry<T>> list :  itemsByMode.values()) {
            for(ClusterEntry<T> entry : list)
                tracked.add(entry.item);
        }
        return tracked;
    }

    /**
     * Lists and trees are created the first time a mode is used; every caller already holds the
     * lock.
     */
    private void addToList(PlanModeTypeEnum mode, ClusterEntry<T> entry) {
        List<ClusterEntry<T>> bucket = itemsByMode.get(mode);
        if (bucket == null) {
            bucket = new ArrayList<>();
            itemsByMode.put(mode, bucket);
        }
        bucket.add(entry);
    }

    private void addToIndex(PlanModeTypeEnum mode, ClusterEntry<T> entry) {
        PointQuadTree<ClusterEntry<T>> index = indexByMode.get(mode);
        if (index == null) {
            // The bounds are minX, maxX, minY and maxY, matching the projection's 0-1 range.
            index = new PointQuadTree<>(0, 1, 0, 1);
            indexByMode.put(mode, index);
        }
        index.add(entry);
    }

    private static Bounds boundsAround(Point pos, double radius) {
        // square of side radius centred on the point, in projected coordinates
        double margin = radius / 2;
        double minX = pos.x - margin;
        double maxX = pos.x + margin;
        double minY = pos.y - margin;
        double maxY = pos.y + margin;
        return new Bounds(minX, maxX, minY, maxY);
    }

    private synchronized Set<? extends Cluster<T>> clusterBucket(List<ClusterEntry<T>> bucket, PointQuadTree<ClusterEntry<T>> index, double radius) {
        // visited finds an entry only by identity: HashSet compares references before calling
        // equals, and no two entries are equal to each other.
        Set<ClusterEntry<T>> visited = new HashSet<>();
        Set<Cluster<T>> clusters = new HashSet<>();
        // construct basic clusters
        for (ClusterEntry<T> entry : bucket) {
            // bail if seen already
            if (visited.contains(entry))
                continue;
            // The cluster sits at the first free entry's position, not at the mean of its members.
            StaticCluster<T> cluster = new StaticCluster<>(entry.getPosition());
            // The search also returns the entry itself, so each cluster holds at least that
            // entry's item; an item already taken by an earlier cluster stays there even if it
            // lies closer to this one.
            Collection<ClusterEntry<T>> nearby = index.search(boundsAround(entry.getPoint(), radius));
            for (ClusterEntry<T> antecedent : nearby) {
                if (visited.contains(antecedent))
                    continue;
                cluster.add(antecedent.item);
                visited.add(antecedent);
            }
            clusters.add(cluster);
            // Feeds this cluster's byte total into minSum and maxSum.
            updateBounds(cluster);
        }
        return clusters;
    }

    private void resetBounds() {
        minSum = Long.MAX_VALUE;
        maxSum = Long.MIN_VALUE;
    }

    private void updateBounds(StaticCluster<T> cluster) {
        // record aggregate data
        long sumValue = 0;
        for (T child : cluster.getItems())
            sumValue += child.getUsage().getBytesTotal();
        minSum = sumValue < minSum ? sumValue : minSum;
        maxSum = sumValue > maxSum ? sumValue : maxSum;
    }

    /**
     * Wraps one item as both a single-item cluster and a quadtree point, caching its position and
     * the projected point that the field bounds holds.
     */
    private static final class ClusterEntry<T extends ClusterItem> implements Cluster<T>, PointQuadTree.Item {

        private final T item;
        private final Point bounds;
        private final LatLng position;
        private Set<T> itemSet;

        private ClusterEntry(T item) {
            this.item = item;
            this.position = item.getPosition();
            this.bounds = gridSize.toPoint(position);
            itemSet = Collections.singleton(this.item);
        }

        @Override
        public final Point getPoint() {
            return bounds;
        }

        @Override
        public final LatLng getPosition() {
            return position;
        }

        @Override
        public final Collection<T> getItems() {
            return singleItem();
        }

        private Set<T> singleItem() {
            return itemSet;
        }

        @Override
        public final boolean equals(Object other) {
            // Equal only to a ClusterItem that the wrapped item equals, never to another entry;
            // hashCode follows the item.
            return other instanceof ClusterItem && item.equals(other);
        }

        @Override
        public final int hashCode() {
            return item.hashCode();
        }

        @Override
        public final int getSize() {
            return 1;
        }
    }
}
