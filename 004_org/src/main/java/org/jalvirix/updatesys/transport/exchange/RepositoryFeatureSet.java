/*
 * Stores repository build and version numbers, where -1 means unset, and a feature list held as
 * plain strings. Because it holds strings, the list can contain names the RepositoryFeature enum
 * does not define. The underscore methods convert between that string list and enum values.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.Storable;

public class RepositoryFeatureSet implements Storable {

    protected long buildTimestamp = -1;

    public long getBuildTimestamp() {
        return buildTimestamp;
    }

    public void setBuildTimestamp(long buildTimestamp) {
        this.buildTimestamp = buildTimestamp;
    }
    protected long apiVersion = -1;
    protected long serverFeatureVersion = -1;

    public long getServerFeatureVersion() {
        return serverFeatureVersion;
    }

    public void setServerFeatureVersion(long serverFeatureVersion) {
        this.serverFeatureVersion = serverFeatureVersion;
    }

    public long getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(long apiVersion) {
        this.apiVersion = apiVersion;
    }

    protected java.util.List<String> features = null;

    public java.util.List<String> getFeatures() {
        return features;
    }

    public void setFeatures(java.util.List<String> features) {
        this.features = features;
    }

    /**
     * Null input sets the list to null. Null elements are dropped, but duplicates are kept.
     */
    public void _setFeatures(java.util.List<RepositoryFeature> features) {
        if (features != null) {
            List<String> set = new ArrayList<String>();
            for (RepositoryFeature f : features) {
                if (f != null) {
                    set.add(f.name());
                }

            }
            this.features = set;
        } else {
            this.features = null;
        }

    }

    /**
     * Unknown feature names are skipped, duplicates are removed.
     */
    public java.util.List<RepositoryFeature> _getFeatures() {

        java.util.List<String> features = this.features;
        if (features != null) {
            java.util.List<RepositoryFeature> ret = new ArrayList<RepositoryFeature>();
            for (String f : features) {
                if (f != null) {
                    try {
                        // valueOf throws IllegalArgumentException for names the enum lacks; that
                        // exception is caught so the name is skipped. The contains check keeps
                        // only the first occurrence of each value.
                        RepositoryFeature r = RepositoryFeature.valueOf(f);
                        if (!ret.contains(r)) {
                            ret.add(r);
                        }
                    } catch (IllegalArgumentException e) {

                    }

                }

            }
            return ret;
        }
        return null;
    }

    /**
     * Compares the feature's name against the raw string list, so unknown entries elsewhere do not
     * matter. A null feature or a null list gives false.
     */
    public boolean _isFeatureSupported(RepositoryFeature feature) {

        return features != null && feature != null && features.contains(feature.name());
    }
}
