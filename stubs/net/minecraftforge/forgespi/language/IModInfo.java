// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: a mod's id and version as its
// mods.toml declares them.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
