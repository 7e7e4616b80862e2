/*
 * Holds user identities in a concurrent map keyed by id; save and update both overwrite the entry
 * for that id, and lookups by email or provider scan every stored user.
 */
package com.cydato.common.auth;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** {@link UserStore} kept in memory. */
public class InMemoryUserStore implements UserStore {

    private final Map<String, UserIdentity> users = new ConcurrentHashMap<>();

    @Override
    public void save(UserIdentity user) {
        users.put(user.id(), user);
    }

    @Override
    public void update(UserIdentity user) {
        users.put(user.id(), user);
    }

    @Override
    public Optional<UserIdentity> findById(String id) {
        return Optional.ofNullable(users.get(id));
    }

    @Override
    public Optional<UserIdentity> findByEmail(String email) {
        // Email matching ignores case and returns the first match in map iteration order, so when
        // two users share an email, which one is found is not fixed.
        return users.values().stream().filter(u -> email.equalsIgnoreCase(u.email())).findFirst();
    }

    @Override
    public Optional<UserIdentity> findByProviderId(UserIdentity.OAuthProvider provider, String providerId) {
        return users.values().stream()
                .filter(u -> u.provider() == provider && providerId.equals(u.providerId())).findFirst();
    }
}
