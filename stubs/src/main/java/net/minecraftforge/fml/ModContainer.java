// Stand-in for Forge's ModContainer: a loaded mod's id and info.
package net.minecraftforge.fml;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {

    private final String modId;
    private final IModInfo modInfo;

    public ModContainer(String modId, String version) {
        this.modId = modId;
        DefaultArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        // The info only knows the version, while Forge's IModInfo also gives the mod id, name and
        // more.
        this.modInfo = () -> artifactVersion;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
