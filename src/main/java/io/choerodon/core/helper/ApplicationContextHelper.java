/*
 * Gives static access to the user of the current request: it reads the thread's Spring Security
 * context and yields that user, or the user's organization id, when the principal is a
 * CustomUserDetails.
 */
package io.choerodon.core.helper;

import io.choerodon.core.oauth.CustomUserDetails;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ApplicationContextHelper {

    private static final ApplicationContextHelper INSTANCE = new ApplicationContextHelper();

    public static ApplicationContextHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when there is no authentication or when its principal is any other type, such
     * as a plain user name.
     */
    public CustomUserDetails getUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getPrincipal() instanceof CustomUserDetails userDetails ? userDetails : null;
    }

    public Long getCurrentOrganizationId() {
        CustomUserDetails userDetails = getUserDetails();
        return userDetails == null ? null : userDetails.getOrganizationId();
    }
}
