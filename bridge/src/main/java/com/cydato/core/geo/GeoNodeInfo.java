package com.cydato.core.geo;

/** One node of a region and the address it is reached at. */
public record GeoNodeInfo(String nodeId, String regionId, String host, int port) {}
