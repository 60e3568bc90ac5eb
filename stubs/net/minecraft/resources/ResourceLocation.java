// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation: a namespace:path identifier.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /**
     * Takes both parts unchecked, unlike Minecraft's, which throws ResourceLocationException on a
     * bad character.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Does not check characters either; only m_135820_ and parse reject bad ones here.
     */
    public ResourceLocation(String id) {
        int i = id.indexOf(':');
        if (i >= 0) {
            this.namespace = i == 0 ? "minecraft" : id.substring(0, i);
            this.path = id.substring(i + 1);
        } else {
            this.namespace = "minecraft";
            this.path = id;
        }
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            throw new net.minecraft.ResourceLocationException("Non [a-z0-9_.-] character in namespace/path of location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    /** The location the text names, or null if it is not a valid location. */
    public static ResourceLocation m_135820_(String id) {
        ResourceLocation r = new ResourceLocation(id);
        return validNamespace(r.namespace) && validPath(r.path) ? r : null;
    }

    public static ResourceLocation parse(String id) {
        ResourceLocation r = m_135820_(id);
        if (r == null) throw new net.minecraft.ResourceLocationException("Non [a-z0-9/._-] character in location: " + id);
        return r;
    }

    private static boolean validNamespace(String s) { return s.matches("[a-z0-9_.-]+"); }

    private static boolean validPath(String s) { return s.matches("[a-z0-9/._-]*"); }

    public String m_135827_() { return namespace; }

    public String m_135815_() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
