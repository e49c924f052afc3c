/*
 * Keeps the current gray rules in two maps: configs grouped by service name, and one prepared
 * weighted draw per rule.
 */
package io.choerodon.core.ribbon;

import io.choerodon.core.nacos.GrayServiceDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GrayRuleCache {

    private volatile Map<String, List<GrayServiceDTO>> configCache = Map.of();

    private volatile Map<String, GrayWeightRandom> treeCache = Map.of();

    public Map<String, List<GrayServiceDTO>> getConfigCache() {
        return configCache;
    }

    public Map<String, GrayWeightRandom> getTreeCache() {
        return treeCache;
    }

    public String getTreeCacheKey(GrayServiceDTO config) {
        return config.getServiceName() + ":" + config.getGrayType() + ":" + config.getIds();
    }

    /**
     * Builds both maps fresh and then swaps the volatile references, so a reader sees a whole map,
     * never one being filled. A rule for "demo", type "user", ids [1] gets the key
     * "demo:user:[1]"; a later rule with the same key replaces the earlier draw. An empty list
     * clears both maps.
     */
    public void refresh(List<GrayServiceDTO> configs) {
        Map<String, GrayWeightRandom> trees = new HashMap<>();
        configs.forEach(config -> trees.put(getTreeCacheKey(config), new GrayWeightRandom(config.getWeights())));
        treeCache = trees;
        configCache = configs.stream().collect(Collectors.groupingBy(GrayServiceDTO::getServiceName));
    }
}
