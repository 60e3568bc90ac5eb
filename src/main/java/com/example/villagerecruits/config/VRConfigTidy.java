package com.example.villagerecruits.config;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Riordino della cartella <code>config/village_recruits/</code>, prima che i config
 * vengano registrati e prima di {@link VRConfigMigration#runOnce()}.
 *
 * I marker delle migrazioni una tantum stavano direttamente nella cartella del config;
 * ora vivono in <code>.internal/</code>. Qui i marker vecchi vengono spostati li'.
 * La migrazione li riconosce in tutti e due i posti, quindi spostarli non la fa ripartire.
 */
public final class VRConfigTidy
{
    private static final Logger LOGGER = LogUtils.getLogger();

    private VRConfigTidy() {}

    public static void run()
    {
        try {
            tidy(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        } catch (Throwable t) {
            // Best-effort: un marker rimasto fuori da .internal/ conta lo stesso.
            LOGGER.warn("[village_recruits] Riordino della cartella config fallito, si prosegue", t);
        }
    }

    /** @return quanti marker vecchi sono passati in .internal/ */
    static int tidy(Path dir) throws IOException
    {
        if (!Files.isDirectory(dir)) return 0;
        Path internal = dir.resolve(VRConfigMigration.INTERNAL_DIR);
        int moved = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, ".*")) {
            for (Path legacy : files) {
                if (!Files.isRegularFile(legacy)) continue;
                Files.createDirectories(internal);
                Path target = internal.resolve(legacy.getFileName().toString());
                // Gia' in .internal/: la copia vecchia non serve piu'.
                if (Files.exists(target)) Files.delete(legacy);
                else Files.move(legacy, target);
                moved++;
            }
        }
        if (moved > 0) LOGGER.info("[village_recruits] Spostati {} marker di migrazione in {}/", moved, VRConfigMigration.INTERNAL_DIR);
        return moved;
    }
}
