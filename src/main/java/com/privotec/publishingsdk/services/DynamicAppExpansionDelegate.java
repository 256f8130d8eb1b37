/*
 * Callbacks for loading content given as identifier lists: success, failure with a LoadingStatus,
 * and integer progress updates.
 */
package com.privotec.publishingsdk.services;

import java.util.List;

public interface DynamicAppExpansionDelegate {
    void contentDidLoad(List<String> contentIdentifiers);
    void contentFailedToLoad(List<String> contentIdentifiers, LoadingStatus error);
    void contentLoadProgressUpdate(List<String> contentIdentifiers, int progress);
}
