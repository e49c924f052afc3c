/*
 * Draws a release name at random, with each name's chance in proportion to its weight.
 */
package io.choerodon.core.ribbon;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

public class GrayWeightRandom {

    private final TreeMap<Integer, String> weights = new TreeMap<>();

    private int total;

    /**
     * Stores running totals as keys. For v1=1, v2=0, v3=1 this gives {1: v1, 2: v3}, and total is
     * 2.
     */
    public GrayWeightRandom(Map<String, Integer> releaseWeights) {
        releaseWeights.forEach((release, weight) -> {
            if (weight > 0) {
                total += weight;
                weights.put(total, release);
            }
        });
    }

    public String random() {
        // With total 2, nextInt gives 0 or 1; higherEntry(0) is v1 and higherEntry(1) is v3.
        // Returns null when no weight is positive.
        return total < 1 ? null : weights.higherEntry(ThreadLocalRandom.current().nextInt(total)).getValue();
    }
}
