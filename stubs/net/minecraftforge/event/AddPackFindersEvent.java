// Stand-in for Forge's net.minecraftforge.event.AddPackFindersEvent: fired on the mod bus when a pack repository of
// one pack type is built; listeners add the sources of their own packs.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.eventbus.api.Event;

public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final List<RepositorySource> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.add(source);
    }

    /** The sources added by listeners, in order. */
    public List<RepositorySource> sources() {
        return List.copyOf(sources);
    }
}
