/*
 * Identifies an artifact by group, artifact id and version. It parses and prints the
 * "group:artifact:version" form and derives repository paths from those parts. The metadata and
 * routing file paths add fixed suffixes to the base relative path.
 */
package com.privotec.mobile.acs.services;

public class Artifact {
    public Artifact(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    String groupId;
    String artifactId;
    String version;
    boolean routable = true;

    public boolean isRoutable() {
        return routable;
    }

    public void setRoutable(boolean routable) {
        this.routable = routable;
    }

    public static Artifact createFromFQN(String fqn) {
        // Splitting "g:a:1.0" gives three parts; "g:a" or "g:a:1:x" fail the length check and
        // throw.
        String[] artifactParts = fqn.split(":");
        if (artifactParts.length != 3) {
            throw new RuntimeException(String.format("Invalid artifact FQN : %s", fqn));
        }

        return new Artifact(artifactParts[0], artifactParts[1], artifactParts[2]);
    }

    public String getFqn() {
        return String.format("%s:%s:%s", groupId, artifactId, version);
    }

    public String getRelativePath() {
        // For g, a and 1.0 the result is "g/a/1.0/a-1.0", so the metadata path becomes
        // "g/a/1.0/a-1.0.metadata.json".
        return String.format("%s/%s/%s/%s-%s",
                groupId,
                artifactId,
                version,
                artifactId,
                version);
    }

    public String getMetadataRelativePath() {
        return getRelativePath() + ".metadata.json";
    }

    public String getRoutingTableRelativePath() {
        return getRelativePath() + ".routing.json";
    }
}
