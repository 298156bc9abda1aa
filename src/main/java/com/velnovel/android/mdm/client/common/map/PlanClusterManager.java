package com.velnovel.android.mdm.client.common.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.a.b_2;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps separate lists and spatial indexes per plan mode, so clusters never mix modes.
 */
public final class PlanClusterManager<T extends PlanClusterItem> implements com.google.maps.android.a.a.a_2 {

    /**
     * Cluster radius in screen pixels at the 256-pixel tile size.
     */
    private static final int BUCKET_SIZE = 30;
    /**
     * A projection of world size 1, so positions fall in the range 0 to 1.
     */
    private static final com.google.maps.android.c.b gridSize = new com.google.maps.android.c.b(1.0);

    private final HashMap<PlanModeTypeEnum, List<ClusterEntry<T>>> itemsByMode = new HashMap<>();
    private final HashMap<PlanModeTypeEnum, com.google.maps.android.d.a_2<ClusterEntry<T>>> indexByMode = new HashMap<>();
    private long minSum = Long.MAX_VALUE;
    private long maxSum = Long.MIN_VALUE;

    @Override
    public final void a(final b_2 item) {
        // The unchecked cast assumes every item added is a T.
        insert((T) item);
    }

    private synchronized void insert(T item) {
        PlanModeTypeEnum mode = item.getMode();
        ClusterEntry<T> clusterEntry = new ClusterEntry<>(item);
        addToList(mode, clusterEntry);
        addToIndex(mode, clusterEntry);
    }

    @Override
    public final void a(Collection items) {
        for (Object i :  items)
            insert((T) i);
    }

    @Override
    public final synchronized void a() {
        itemsByMode.clear();
        // Clearing does not reset the min and max sums.
        indexByMode.clear();
    }

    @Override
    public final Set<? extends com.google.maps.android.a.a_2<T>> a(double zoom) {
        // calculate radius from grid size and zoom (translation to planet coordinates (0-1))
        double radius = (double) BUCKET_SIZE / (Math.pow(2, zoom) * 256);
        Set<com.google.maps.android.a.a_2<T>> clusters = new HashSet<>();
        // reset bounds
        resetBounds();
        // lock - in case someone adds/removes while we're iterating
        synchronized (this) {
            for (PlanModeTypeEnum mode : itemsByMode.keySet()) {
                List<ClusterEntry<T>> bucket = itemsByMode.get(mode);
                com.google.maps.android.d.a_2<ClusterEntry<T>> index = indexByMode.get(mode);
                // anything there?
                if (bucket != null && index != null)
                    clusters.addAll(clusterBucket(bucket, index, radius));
            }
        }

        return clusters;
    }

    @Override
    public final synchronized Collection<T> b() {
        List<T> tracked = new ArrayList<>();
        // Returns a new list holding the items of every mode.
        for (List<ClusterEntry<T>> list :  itemsByMode.values()) {
            for(ClusterEntry<T> entry : list)
                tracked.add(entry.item);
        }
        return tracked;
    }

    private void addToList(PlanModeTypeEnum mode, ClusterEntry<T> entry) {
        List<ClusterEntry<T>> bucket = itemsByMode.get(mode);
        if (bucket == null) {
            bucket = new ArrayList<>();
            itemsByMode.put(mode, bucket);
        }
        bucket.add(entry);
    }

    private void addToIndex(PlanModeTypeEnum mode, ClusterEntry<T> entry) {
        com.google.maps.android.d.a_2<ClusterEntry<T>> index = indexByMode.get(mode);
        if (index == null) {
            index = new com.google.maps.android.d.a_2<>();
            indexByMode.put(mode, index);
        }
        index.a(entry);
    }

    private static com.google.maps.android.b.a_2 boundsAround(com.google.maps.android.b.b pos, double radius) {
        // square of side radius centred on the point, in projected coordinates
        double margin = radius / 2;
        double minX = pos.a - margin;
        double maxX = pos.a + margin;
        double minY = pos.b - margin;
        double maxY = pos.b + margin;
        return new com.google.maps.android.b.a_2(minX, maxX, minY, maxY);
    }

    private synchronized Set<? extends com.google.maps.android.a.a_2<T>> clusterBucket(List<ClusterEntry<T>> bucket, com.google.maps.android.d.a_2<ClusterEntry<T>> index, double radius) {
        Set<ClusterEntry<T>> visited = new HashSet<>();
        Set<com.google.maps.android.a.a_2<T>> clusters = new HashSet<>();
        // construct basic clusters
        for (ClusterEntry<T> entry : bucket) {
            // bail if seen already
            if (visited.contains(entry))
                continue;
            // The cluster is centred on the seed, and the seed itself shows up in its own search.
            com.google.maps.android.a.a.d<T> cluster = new com.google.maps.android.a.a.d<>(entry.a());
            Collection<ClusterEntry<T>> nearby = index.a(boundsAround(entry.d(), radius));
            for (ClusterEntry<T> antecedent : nearby) {
                // A point joins only the first cluster that reaches it, so no item is counted
                // twice.
                if (visited.contains(antecedent))
                    continue;
                cluster.a(antecedent.item);
                visited.add(antecedent);
            }
            clusters.add(cluster);
            updateBounds(cluster);
        }
        return clusters;
    }

    private void resetBounds() {
        minSum = Long.MAX_VALUE;
        maxSum = Long.MIN_VALUE;
    }

    private void updateBounds(com.google.maps.android.a.a.d<T> cluster) {
        // record aggregate data
        long sumValue = 0;
        for (T child : cluster.b())
            sumValue += child.getUsage().getBytesTotal();
        // Tracks the smallest and largest cluster byte totals seen in this pass.
        minSum = sumValue < minSum ? sumValue : minSum;
        maxSum = sumValue > maxSum ? sumValue : maxSum;
    }

    private static final class ClusterEntry<T extends b_2> implements com.google.maps.android.a.a_2<T>, com.google.maps.android.d.a_2.a_3 {

        private final T item;
        private final com.google.maps.android.b.b bounds;
        private final LatLng position;
        private Set<T> itemSet;

        private ClusterEntry(T item) {
            this.item = item;
            this.position = item.a();
            // The projected point is computed once here and reused for every index lookup.
            this.bounds = gridSize.a(position);
            itemSet = Collections.singleton(this.item);
        }

        @Override
        public final com.google.maps.android.b.b d() {
            return bounds;
        }

        @Override
        public final LatLng a() {
            return position;
        }

        @Override
        public final Collection<T> b() {
            return getItems();
        }

        private Set<T> getItems() {
            return itemSet;
        }

        @Override
        public final boolean equals(Object other) {
            // Equality goes through the wrapped item, so the visited set treats an entry like its
            // item.
            return other instanceof b_2 && item.equals(other);
        }

        @Override
        public final int hashCode() {
            return item.hashCode();
        }

        @Override
        public final int c() {
            // Every entry counts as a cluster of exactly one item.
            return 1;
        }
    }
}
