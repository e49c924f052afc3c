/*
 * Runs as a demo under the "example" profile: on startup it loads gray rules from configuration,
 * optionally signs in a user, then asks the load balancer for a "demo" instance six times and
 * prints each pick.
 */
package io.galrolin.loadbalancer.example;

import io.choerodon.core.nacos.GrayServiceDTO;
import io.choerodon.core.oauth.CustomUserDetails;
import io.choerodon.core.ribbon.GrayRuleCache;

import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import reactor.core.publisher.Mono;

@SpringBootApplication
public class GrayExampleApplication {

    public static void main(String[] args) {
        new SpringApplicationBuilder(GrayExampleApplication.class).profiles("example").run(args);
    }

    @Bean
    CommandLineRunner picks(Environment environment, GrayRuleCache grayRuleCache, LoadBalancerClientFactory factory) {
        return args -> {
            // Binds the list under "example.gray"; get() throws if nothing is bound there, so the
            // profile must define at least one rule.
            grayRuleCache.refresh(Binder.get(environment).bind("example.gray", Bindable.listOf(GrayServiceDTO.class)).get());
            Long userId = environment.getProperty("example.user-id", Long.class);
            // Without "example.user-id" no authentication is set, and the picks run with no user.
            if (userId != null) {
                CustomUserDetails user = new CustomUserDetails(userId, environment.getProperty("example.organization-id", Long.class));
                SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
            }
            for (int i = 0; i < 6; i++) {
                // Each choose() is blocked on in turn, so the six picks run one after another.
                Response<ServiceInstance> pick = Mono.from(factory.getInstance("demo").choose()).block();
                // Prints the URI and the BUILDRUN_IO_RELEASE metadata, or "no instance" when the
                // response has no server.
                System.out.println(pick.hasServer() ? pick.getServer().getUri() + " " + pick.getServer().getMetadata().get("BUILDRUN_IO_RELEASE") : "no instance");
            }
        };
    }
}
