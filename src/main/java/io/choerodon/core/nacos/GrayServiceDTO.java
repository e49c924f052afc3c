/*
 * Holds one gray rule for a service, bound from configuration: the gray type, the ids it targets,
 * and the weights by release name that GrayWeightRandom draws from.
 */
package io.choerodon.core.nacos;

import java.util.List;
import java.util.Map;

public class GrayServiceDTO {

    private String serviceName;

    private String grayType;

    private List<Integer> ids;

    /**
     * Maps release name to weight; GrayWeightRandom skips weights of zero or less, and each weight
     * must be non-null.
     */
    private Map<String, Integer> weights;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getGrayType() {
        return grayType;
    }

    public void setGrayType(String grayType) {
        this.grayType = grayType;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    public Map<String, Integer> getWeights() {
        return weights;
    }

    public void setWeights(Map<String, Integer> weights) {
        this.weights = weights;
    }
}
