/*
 * Maps artifact FQNs and repository paths to replacement targets, which are loaded from JSON
 * strings through update. Lookups return the input unchanged when the table is empty or has no
 * match. Later updates overwrite existing keys but never remove any.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@Singleton
public class ArtifactsRoutingTable {

    Map<String, String> table = new HashMap<>();

    @Inject
    JsonService jsonService;

    public Artifact getRouteForArtifact(Artifact sourceArtifact) {
        Artifact route = sourceArtifact;

        if (!table.isEmpty()) {
            String routeString = table.get(sourceArtifact.getFqn());
            if (routeString != null) {
                route = Artifact.createFromFQN(routeString);
            }
        }

        return route;
    }

    public String getRouteForPath(String path) {
        String route = path;

        if (!table.isEmpty()) {
            // The exact path is tried first; failing that, the first segment is looked up as a
            // group. With the table {"g":"r"}, "g/a/x" becomes "r/a/x", "g" becomes "r", and "h/a"
            // stays "h/a".
            route = table.get(path);
            if (route == null) {
                String groupId = path;
                String artifactId = null;

                if (path.contains("/")) {
                    groupId = StringUtils.substringBefore(path, "/");
                    artifactId = StringUtils.substringAfter(path, "/");
                }

                route = table.get(groupId);
                if (route == null) {
                    return path;
                }

                if (artifactId != null) {
                    route = route + "/" + artifactId;
                }
            }
        }

        return route;
    }

    public void update(String routingTable) {
        TypeToken<Map<String, String>> mapType = new TypeToken<Map<String, String>>() {
        };
        Map<String, String> tmpRoutingTable = jsonService.fromJson(routingTable, mapType.getType());
        // putAll merges, so entries from earlier calls stay unless the new JSON repeats their key.
        table.putAll(tmpRoutingTable);
    }
}
