/*
 * Per-client configuration, applied as the default through @LoadBalancerClients, that builds the
 * instance-list supplier from the context's DiscoveryClient, its Environment and the shared
 * GrayRuleCache, so each load-balanced service gets its own gray-aware supplier.
 */
package io.galrolin.loadbalancer;

import io.choerodon.core.ribbon.GrayRuleCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

public class CustomLoadBalancerConfiguration {

    @Bean
    ServiceInstanceListSupplier serviceInstanceListSupplier(ConfigurableApplicationContext context,
                                                            @Autowired GrayRuleCache grayRuleCache) {
        // Looked up by type, so exactly one DiscoveryClient must resolve in this context or
        // getBean throws and the supplier is never created.
        DiscoveryClient discoveryClient = context.getBean(DiscoveryClient.class);
        return new GrayServiceInstanceListSupplier(discoveryClient, context.getEnvironment(), grayRuleCache);
    }
}
