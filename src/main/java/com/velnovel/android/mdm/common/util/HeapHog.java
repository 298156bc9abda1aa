/*
 * Fills the heap with byte arrays and keeps them reachable to put the app under memory pressure.
 * Each allocate call appends one block to a list that holds it until reset replaces the list and
 * asks the VM to collect garbage. allocatePercent sizes a block from the heap that is currently
 * free.
 */
package com.velnovel.android.mdm.common.util;

import java.util.ArrayList;
import java.util.List;

public final class HeapHog {
    
    private final class HeapBlock {
        
        private byte[] data;
        
        public HeapBlock(int byteCount) {
            // Any Throwable, including OutOfMemoryError or a negative size, is swallowed and
            // leaves a block of size 0, so allocate does not throw for an unsatisfiable request.
            try {
                data = new byte[byteCount];
            } catch (Throwable t) {
                data = null;
            }
        }
        
        public final int size() {
            return data != null ? data.length : 0;
        }
    }
    
    private List<HeapBlock> blocks;
    
    public HeapHog() {
        reset();
    }
    
    public final void allocate(int byteCount) {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long freeMemoryBegin = runtime.freeMemory();
        long usedMemoryBegin = runtime.totalMemory();
        
        HeapBlock block = new HeapBlock(byteCount);
        blocks.add(block);

        long freeMemoryEnd = runtime.freeMemory();
        long usedMemoryEnd = runtime.totalMemory();

        StringBuilder sb = new StringBuilder();
        sb.append("\nHeapHog Max Memory   : " + maxMemory);
        sb.append("\nHeapHog Consumed     : " + block.size());
        sb.append("\nHeapHog Initial Used : " + usedMemoryBegin);
        sb.append("\nHeapHog Initial Free : " + freeMemoryBegin);
        sb.append("\nHeapHog Final Used   : " + usedMemoryEnd);
        sb.append("\nHeapHog Final Free   : " + freeMemoryEnd);
    }
    
    public final void allocatePercent(int percentageToAllocate) {
        int percentage = Math.max(0, percentageToAllocate);
        if (percentage > 0) {
            Runtime runtime = Runtime.getRuntime();
            long freeMemory = runtime.freeMemory();
            long freeMemoryInt32 = Math.min(Integer.MAX_VALUE, freeMemory);
            
            // Calculate number of bytes to allocate as a percentage of the free available memory.
            int bytesToAllocate = (int)(freeMemoryInt32 / 100) * percentage;
            allocate(bytesToAllocate);
        }
    }
    
    public final void reset() {
        blocks = new ArrayList<>();
        // The old list becomes unreachable before gc() runs, so its blocks can be reclaimed; gc is
        // only a request to the VM.
        System.gc();
    }
}
