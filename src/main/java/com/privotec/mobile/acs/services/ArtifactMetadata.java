/*
 * Holds an artifact's packaging plus its lists of dependencies, resources and properties, which
 * are read from and written to JSON through the root injector's JsonService. The list getters
 * create empty lists on first use, so fields absent from the JSON never reach callers as null. The
 * resource getters copy this metadata's packaging onto every resource they return, keeping each
 * resource's packaging in step with the artifact's.
 */
package com.privotec.mobile.acs.services;

import com.privotec.mobile.acs.services.di.DI;

import java.util.ArrayList;
import java.util.List;

public class ArtifactMetadata {
    String packaging = "exploded";
    List<ArtifactDependency> dependencies;
    List<ArtifactResource> resources;
    List<ArtifactProperty> properties;

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public void setResource(ArtifactResource newResource) {
        // Resources are matched by name. A match keeps its existing object but takes the new etag
        // and this metadata's packaging; the new resource is appended only when no name matches.
        boolean found = false;
        for (ArtifactResource resource : getResources()) {
            if (resource.name.equals(newResource.name)) {
                resource.etag = newResource.etag;
                resource.packaging = packaging;
                found = true;
                break;
            }
        }

        if (!found) {
            getResources().add(newResource);
        }
    }

    public static ArtifactMetadata createFromJson(byte[] bytes) {
        JsonService jsonService = DI.getRootInjector().getInstance(JsonService.class);
        // new String(bytes) decodes the bytes with the platform default charset.
        return jsonService.fromJson(new String(bytes), ArtifactMetadata.class);
    }

    public ArtifactResource getResource(String resourceName) {
        for (ArtifactResource resource : getResources()) {
            if (resource.name.equals(resourceName)) {
                resource.packaging = packaging;
                return resource;
            }
        }

        // Returns null when no resource has the given name.
        return null;
    }

    public List<ArtifactResource> getResources() {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        for (ArtifactResource artifactResource : resources) {
            artifactResource.packaging = packaging;
        }

        return resources;
    }

    public List<ArtifactDependency> getDependencies() {
        if (dependencies == null) {
            dependencies = new ArrayList<>();
        }
        return dependencies;
    }

    public List<ArtifactProperty> getProperties() {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        return properties;
    }

    public String serialize() {
        return DI.getRootInjector().getInstance(JsonService.class).toJson(this);
    }
}
