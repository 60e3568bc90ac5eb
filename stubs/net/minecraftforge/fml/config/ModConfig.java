// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: a mod's config file of one type.
// load() reads the toml file under the config folder (night-config), writes it with the spec's
// defaults and comments where values are missing or out of range, and hands the data to the spec.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    /** The loaded file's data; null until load(). */
    public CommentedConfig getConfigData() {
        return configData;
    }

    /** Reads (or creates) the file, corrects it against the spec and hands it to the spec. */
    public void load() {
        Path file = getFullPath();
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean existed = Files.exists(file);
        CommentedFileConfig data = CommentedFileConfig.builder(file).sync()
                .preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        data.load();
        if (spec.correct(data) > 0 || !existed) {
            data.save();
        }
        configData = data;
        spec.setConfig(data);
    }

    public void save() {
        if (configData != null) configData.save();
    }
}
