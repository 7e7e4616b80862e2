package com.cydato.pulse.security.quota;

/**
 * Usage of one quota dimension. {@code remaining} is {@code Long.MAX_VALUE}
 * for unlimited dimensions.
 */
public record QuotaUsage(QuotaDimension dimension,
                          long cap,
                          long used,
                          long remaining,
                          long windowSeconds) {
}
