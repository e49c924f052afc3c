/*
 * Supplies the instance list for one service with gray routing. When the GrayRuleCache holds rules
 * for the service and the current user matches a user or organization rule, a release is drawn by
 * weight and only instances whose BUILDRUN_IO_RELEASE metadata equals it are returned; otherwise
 * every discovered instance is returned. The lookup is assembled once in the constructor as a
 * deferred Flux, so each subscription to get() reruns it for the user at that moment. A timeout
 * and any error both turn into a single empty list.
 */
package io.galrolin.loadbalancer;

import io.choerodon.core.helper.ApplicationContextHelper;
import io.choerodon.core.nacos.GrayServiceDTO;
import io.choerodon.core.oauth.CustomUserDetails;
import io.choerodon.core.ribbon.GrayRuleCache;
import io.choerodon.core.ribbon.GrayWeightRandom;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.convert.DurationStyle;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.core.env.Environment;
import org.springframework.util.ObjectUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class GrayServiceInstanceListSupplier implements ServiceInstanceListSupplier {

    /**
     * Property that establishes a timeout for the calls to service discovery.
     */
    public static final String SERVICE_DISCOVERY_TIMEOUT = "spring.cloud.loadbalancer.service-discovery.timeout";

    private static final Logger LOG = LoggerFactory.getLogger(GrayServiceInstanceListSupplier.class);

    /**
     * Default wait for discovery, replaced in the constructor when SERVICE_DISCOVERY_TIMEOUT is
     * set; the timeout operator and the timeout log both read it.
     */
    private Duration timeout = Duration.ofSeconds(30);

    /**
     * Service this supplier serves, read from loadbalancer.client.name; every discovery call and
     * rule lookup uses it.
     */
    private final String serviceId;

    private final Flux<List<ServiceInstance>> serviceInstances;

    public GrayServiceInstanceListSupplier(DiscoveryClient delegate, Environment environment, GrayRuleCache grayRuleCache) {
        this.serviceId = environment.getProperty("loadbalancer.client.name");
        // Must run before the pipeline is assembled, because the timeout operator captures
        // this.timeout at that point.
        resolveTimeout(environment);
        this.serviceInstances = Flux.defer(() -> Mono.fromCallable(() -> {
            // With no rules for this service, the user lookup is skipped and all instances are
            // returned.
            if (!grayRuleCache.getConfigCache().containsKey(serviceId)) {
                return delegate.getInstances(serviceId);
            }
            CustomUserDetails customUserDetails = ApplicationContextHelper.getInstance().getUserDetails();
            // Without an authenticated user no rule can match, so all instances are used.
            if (customUserDetails == null) {
                return delegate.getInstances(serviceId);
            }
            Long userId = customUserDetails.getUserId();
            Long orgId = ApplicationContextHelper.getInstance().getCurrentOrganizationId();
            String grayRuleKey = getGrayRuleKey(serviceId, userId, orgId, grayRuleCache);
            if (grayRuleKey == null) {
                return delegate.getInstances(serviceId);
            }
            // A matched rule draws one weighted release, and the instances are then narrowed to
            // that release.
            return selectInstanceByRelease(delegate, serviceId, getRandomRelease(grayRuleKey, grayRuleCache));
        })).timeout(this.timeout, Flux.defer(() -> {
            logTimeout();
            return Flux.just(new ArrayList<>());
        }), Schedulers.boundedElastic()).onErrorResume(error -> {
            logException(error);
            return Flux.just(new ArrayList<>());
        });
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public Flux<List<ServiceInstance>> get() {
        return serviceInstances;
    }

    /**
     * Accepts any form that DurationStyle detects, such as "5s" or "PT5S"; a value it cannot parse
     * throws out of the constructor.
     */
    private void resolveTimeout(Environment environment) {
        String providedTimeout = environment.getProperty(SERVICE_DISCOVERY_TIMEOUT);
        if (providedTimeout != null) {
            timeout = DurationStyle.detectAndParse(providedTimeout);
        }
    }

    private void logTimeout() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Timeout occurred while retrieving instances for service %s." + "The instances could not be retrieved during %s", serviceId, timeout));
        }
    }

    private void logException(Throwable error) {
        if (LOG.isErrorEnabled()) {
            LOG.error(String.format("Exception occurred while retrieving instances for service %s", serviceId), error);
        }
    }


    /**
     * 按用户或组织匹配灰度规则
     *
     * @param serviceName ServiceName
     * @param userId      UserId
     * @param orgId       OrgId
     * @param grayRuleCache GrayRuleCache
     * @return 灰度规则缓存 key，无匹配时为 null
     */
    private String getGrayRuleKey(String serviceName, Long userId, Long orgId, GrayRuleCache grayRuleCache) {
        List<GrayServiceDTO> configs = grayRuleCache.getConfigCache().get(serviceName);
        // Rules are tried in list order and the first match wins. For example, if a user rule
        // lists 7 and an organization rule lists 3, user 7 in org 3 matches both, and whichever
        // rule comes first supplies the key.
        for (GrayServiceDTO config : configs) {
            // The rule ids are compared as Integer values, so the Long ids are narrowed with
            // intValue before contains.
            if (config.getGrayType().equals("user") && config.getIds().contains(userId.intValue())) {
                return grayRuleCache.getTreeCacheKey(config);
            }
            if (config.getGrayType().equals("organization") && config.getIds().contains(orgId.intValue())) {
                return grayRuleCache.getTreeCacheKey(config);
            }
        }
        return null;
    }

    /**
     * 根据权重，随机某个版本 release
     *
     * @param grayRuleKey 灰度规则缓存 key
     * @return release
     */
    private String getRandomRelease(String grayRuleKey, GrayRuleCache grayRuleCache) {
        // Fetches the weighted chooser stored under the key that getTreeCacheKey produced for the
        // matched rule.
        GrayWeightRandom random = grayRuleCache.getTreeCache().get(grayRuleKey);
        return random.random();
    }


    /**
     * 根据版本选择实例，无匹配实例时返回全部实例
     *
     * @param delegate delegate
     * @param serviceName  serviceName
     * @param release      release
     * @return ServiceInstances
     */
    private List<ServiceInstance> selectInstanceByRelease(DiscoveryClient delegate, String serviceName, String release) {
        List<ServiceInstance> instances = delegate.getInstances(serviceName);
        // A null release matches instances that lack the metadata key, because nullSafeEquals
        // treats two nulls as equal.
        List<ServiceInstance> matchInstances = instances.stream().filter(i -> ObjectUtils.nullSafeEquals(release, i.getMetadata().get("BUILDRUN_IO_RELEASE")))
                .collect(Collectors.toList());
        // Falling back to all instances keeps requests routable when no instance carries the drawn
        // release. For example, drawing v2 when only v1 instances exist returns the v1 list.
        if (ObjectUtils.isEmpty(matchInstances)) {
            return instances;
        } else {
            return matchInstances;
        }
    }
}
