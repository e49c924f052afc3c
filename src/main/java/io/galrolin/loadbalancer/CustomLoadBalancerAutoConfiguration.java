/*
 * Only when spring.cloud.nacos.discovery.enabled is true, this registers
 * CustomLoadBalancerConfiguration as the default configuration for every load-balancer client. It
 * also provides the shared GrayRuleCache that each client's instance supplier reads.
 */
package io.galrolin.loadbalancer;

import io.choerodon.core.ribbon.GrayRuleCache;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "spring.cloud.nacos.discovery.enabled", havingValue = "true")
@LoadBalancerClients(defaultConfiguration = {CustomLoadBalancerConfiguration.class})
public class CustomLoadBalancerAutoConfiguration {

    // Created only when the context holds no GrayRuleCache bean, so a cache bean defined elsewhere
    // takes precedence over this one.
    @Bean
    @ConditionalOnMissingBean
    GrayRuleCache grayRuleCache() {
        return new GrayRuleCache();
    }
}
