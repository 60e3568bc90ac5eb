// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.Pack: a data or resource pack offered to the
// game, made only when its pack.mcmeta can be read.
package net.minecraft.server.packs.repository;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class Pack {
    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final Position position;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                 Position position, PackSource source) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.type = type;
        this.position = position;
        this.source = source;
    }

    /** The pack, or null when its pack.mcmeta is missing or unreadable. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        Path meta = resources.open(id).file("pack.mcmeta");
        // This stub only checks that pack.mcmeta is a readable file, whereas Minecraft also parses
        // its metadata and returns null when that fails.
        if (!Files.isRegularFile(meta) || !Files.isReadable(meta)) return null;
        return new Pack(id, title, required, resources, type, position, source);
    }

    public String getId() { return id; }

    public Component getTitle() { return title; }

    public PackSource getSource() { return source; }

    public PackResources open() { return resources.open(id); }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
