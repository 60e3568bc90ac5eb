// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo: writes and reads gzip-compressed binary NBT, the format of
// vanilla files such as structure templates and saved data.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** writeCompressed: the compound as the unnamed root of a gzip-compressed binary NBT stream. */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gz);
        data.writeByte(10);
        data.writeUTF("");
        write(data, tag);
        data.flush();
        // Finishes the gzip data but leaves out open; the game's writeCompressed closes the stream
        // it is given.
        gz.finish();
    }

    private static void write(DataOutput out, Tag tag) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (String key : c.m_128431_()) {
                Tag t = c.m_128423_(key);
                out.writeByte(t.getId());
                out.writeUTF(key);
                write(out, t);
            }
            out.writeByte(0);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.isEmpty() ? 0 : l.get(0).getId());
            out.writeInt(l.size());
            for (Tag t : l) write(out, t);
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.getAsString());
        } else {
            Object v = ((CompoundTag.Value) tag).value;
            switch (tag.getId()) {
                case 1 -> out.writeByte(((Number) v).byteValue());
                case 2 -> out.writeShort(((Number) v).shortValue());
                case 3 -> out.writeInt(((Number) v).intValue());
                case 4 -> out.writeLong(((Number) v).longValue());
                case 5 -> out.writeFloat(((Number) v).floatValue());
                case 6 -> out.writeDouble(((Number) v).doubleValue());
                case 7 -> {
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                }
                case 11 -> {
                    out.writeInt(((int[]) v).length);
                    for (int i : (int[]) v) out.writeInt(i);
                }
                case 12 -> {
                    out.writeInt(((long[]) v).length);
                    for (long i : (long[]) v) out.writeLong(i);
                }
                default -> throw new IOException("Unknown tag type " + tag.getId());
            }
        }
    }

    /** readCompressed: the root compound of a gzip-compressed binary NBT stream. */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        // The stream is not closed and nesting depth is not limited; the game's readCompressed
        // closes the stream and rejects tags nested more than 512 deep.
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        if (data.readByte() != 10) throw new IOException("Root tag must be a compound");
        data.readUTF();
        return (CompoundTag) read(data, 10);
    }

    private static Tag read(DataInput in, int type) throws IOException {
        switch (type) {
            case 1: return new CompoundTag.Value(1, in.readByte());
            case 2: return new CompoundTag.Value(2, in.readShort());
            case 3: return new CompoundTag.Value(3, in.readInt());
            case 4: return new CompoundTag.Value(4, in.readLong());
            case 5: return new CompoundTag.Value(5, in.readFloat());
            case 6: return new CompoundTag.Value(6, in.readDouble());
            case 7: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new CompoundTag.Value(7, a);
            }
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                int elementType = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(in, elementType));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(in, t));
                }
                return tag;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new CompoundTag.Value(11, a);
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new CompoundTag.Value(12, a);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
