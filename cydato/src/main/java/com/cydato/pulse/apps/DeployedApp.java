package com.cydato.pulse.apps;

import java.util.List;

/** A deployed app: the manifest it was built from plus its compiled pipeline ids and version. */
public record DeployedApp(String appId, String manifest, List<String> pipelineIds, long version,
                          String createdAt, String updatedAt) {
}
