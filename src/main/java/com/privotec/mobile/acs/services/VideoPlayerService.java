/*
 * Empty singleton service with no state or behaviour.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

@Singleton
public class VideoPlayerService {
}
