/*
 * Plain holder of a single package-private etag string.
 */
package com.privotec.mobile.acs.services;

public class ArtifactResource {
    String etag;
}
