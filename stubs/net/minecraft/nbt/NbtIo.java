// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo: writes tags to streams (gzip-compressed).
package net.minecraft.nbt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** Writes the compound, gzip-compressed, in its text form (this stand-in's encoding). */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gz);
        data.write(tag.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        data.flush();
        gz.finish();
    }
}
