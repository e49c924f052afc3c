/*
 * Checks the gray load balancing for the "demo" service end to end. The tests load rules into the
 * shared GrayRuleCache, set a CustomUserDetails in the security context, and compare the ports of
 * the instance list that the supplier emits. Other tests check that the "example" profile is what
 * turns the gray supplier on, that discovery which is slow or throws yields an empty list, and
 * that zero weights are never drawn.
 */
package io.galrolin.loadbalancer;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import io.choerodon.core.nacos.GrayServiceDTO;
import io.choerodon.core.oauth.CustomUserDetails;
import io.choerodon.core.ribbon.GrayRuleCache;
import io.choerodon.core.ribbon.GrayWeightRandom;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Subscription;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("example")
class GrayServiceInstanceListSupplierTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    LoadBalancerClientFactory factory;

    @Autowired
    GrayRuleCache grayRuleCache;

    @Test
    void propertyTurnsGraySupplierOn() {
        // Under the "example" profile the supplier is the gray one; the second context starts
        // without that profile and must fall back to another supplier.
        assertInstanceOf(GrayServiceInstanceListSupplier.class, factory.getInstance("demo", ServiceInstanceListSupplier.class));
        try (ConfigurableApplicationContext off = new SpringApplicationBuilder(App.class).run()) {
            assertFalse(off.getBean(LoadBalancerClientFactory.class).getInstance("demo", ServiceInstanceListSupplier.class)
                    instanceof GrayServiceInstanceListSupplier);
        }
    }

    @Test
    void rulesSelectDrawnRelease() {
        List<Integer> all = List.of(8081, 8082, 8083);
        // The user rules have ids 1 and 2, and the organization rule has id 7, each with one
        // release at weight 1, so every draw is fixed.
        grayRuleCache.refresh(List.of(rule("user", 1, "v2"), rule("user", 2, "v9"), rule("organization", 7, "v1")));
        // User 1 draws v2 and is expected to get only 8083; user 2 draws v9 and gets every port.
        assertEquals(List.of(8083), ports(1L, 8L));
        assertEquals(all, ports(2L, 8L));
        // User 3 has no rule, so organization 7 and its v1 rule decide, giving 8081 and 8082.
        assertEquals(List.of(8081, 8082), ports(3L, 7L));
        assertEquals(all, ports(3L, 8L));
        // ports() sets no authentication for a null user, so the user from the earlier call must
        // be cleared here.
        SecurityContextHolder.clearContext();
        assertEquals(all, ports(null, null));
        // With no rules loaded, even user 1 gets the full list.
        grayRuleCache.refresh(List.of());
        assertEquals(all, ports(1L, 8L));
    }

    @Test
    void slowOrFailingDiscoveryGivesEmptyList() throws Exception {
        // The timeout of 50ms is far below the 500ms the slow client sleeps, so the supplier gives
        // up before discovery answers.
        MockEnvironment environment = new MockEnvironment().withProperty("loadbalancer.client.name", "demo")
                .withProperty(GrayServiceInstanceListSupplier.SERVICE_DISCOVERY_TIMEOUT, "50ms");
        DiscoveryClient slow = mock(DiscoveryClient.class);
        when(slow.getInstances("demo")).thenAnswer(invocation -> {
            Thread.sleep(500);
            return List.of(mock(ServiceInstance.class));
        });
        DiscoveryClient failing = mock(DiscoveryClient.class);
        when(failing.getInstances("demo")).thenThrow(IllegalStateException.class);
        for (DiscoveryClient client : List.of(slow, failing)) {
            CompletableFuture<List<ServiceInstance>> first = new CompletableFuture<>();
            AtomicReference<Subscription> subscription = new AtomicReference<>();
            // A fresh cache means no rules apply. Demand is held until request(1), so the first
            // emitted list is captured in the future.
            new GrayServiceInstanceListSupplier(client, environment, new GrayRuleCache()).get().subscribe(first::complete, null, null, subscription::set);
            subscription.get().request(1);
            // Both the timeout and the thrown exception must end as an empty list, not an error.
            assertEquals(List.of(), first.get());
        }
    }

    @Test
    void weightRandomDrawsOnlyWeightedReleases() {
        // The TreeMap fixes the order in which totals are built. v2 has weight 0 and must never
        // appear.
        GrayWeightRandom random = new GrayWeightRandom(new TreeMap<>(Map.of("v1", 1, "v2", 0, "v3", 1)));
        Set<String> drawn = new HashSet<>();
        // With two equal weights, 200 draws all landing on one release is too unlikely to matter.
        for (int i = 0; i < 200; i++) {
            drawn.add(random.random());
        }
        assertEquals(Set.of("v1", "v3"), drawn);
        // An empty map leaves total at 0, so random() returns null.
        assertNull(new GrayWeightRandom(Map.of()).random());
    }

    private List<Integer> ports(Long userId, Long organizationId) {
        if (userId != null) {
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(new CustomUserDetails(userId, organizationId), null, List.of()));
        }
        // Takes the first list the supplier emits and keeps only the ports, in their order.
        return factory.getInstance("demo", ServiceInstanceListSupplier.class).get().blockFirst().stream().map(ServiceInstance::getPort).toList();
    }

    private static GrayServiceDTO rule(String grayType, Integer id, String release) {
        GrayServiceDTO rule = new GrayServiceDTO();
        rule.setServiceName("demo");
        rule.setGrayType(grayType);
        rule.setIds(List.of(id));
        rule.setWeights(Map.of(release, 1));
        return rule;
    }
}
