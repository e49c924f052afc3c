/*
 * Holds an immutable user id and organization id, used as the security principal that the gray
 * rules read.
 */
package io.choerodon.core.oauth;

public class CustomUserDetails {

    private final Long userId;

    private final Long organizationId;

    public CustomUserDetails(Long userId, Long organizationId) {
        this.userId = userId;
        this.organizationId = organizationId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }
}
