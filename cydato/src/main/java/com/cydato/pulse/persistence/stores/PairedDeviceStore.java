/*
 * Declares storage for paired remote devices: creation from a name, platform and token hash,
 * lookup by ID, listing with or without revoked devices, revocation, and last-seen updates.
 */
package com.cydato.pulse.persistence.stores;

import com.cydato.pulse.remote.PairedDevice;

import java.util.List;
import java.util.Optional;

/**
 * CRUD store for paired remote devices.
 */
public interface PairedDeviceStore {

    PairedDevice create(String name, String platform, String deviceTokenHash);

    Optional<PairedDevice> findById(String id);

    List<PairedDevice> listAll(boolean includeRevoked);

    void revoke(String id);

    void touchLastSeen(String id);

    int countActive();
}
