// Stand-in for Maven's org.apache.maven.artifact.versioning.ArtifactVersion, as Forge's IModInfo hands
// it out: a mod's version; toString gives the version text.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
    @Override
    String toString();
}
