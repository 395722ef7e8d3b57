// Stand-in for the Nullable annotation that ships inside the CraftBukkit server jar.
package org.bukkit.craftbukkit.libs.jline.internal;

public @interface Nullable {
}
