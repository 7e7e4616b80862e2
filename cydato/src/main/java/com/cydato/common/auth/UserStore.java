package com.cydato.common.auth;

import java.util.Optional;

/** Store of user identities, looked up by id, email or provider identity. */
public interface UserStore {

    void save(UserIdentity user);

    void update(UserIdentity user);

    Optional<UserIdentity> findById(String id);

    Optional<UserIdentity> findByEmail(String email);

    Optional<UserIdentity> findByProviderId(UserIdentity.OAuthProvider provider, String providerId);
}
