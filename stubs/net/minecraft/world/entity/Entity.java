// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public float yRotO;
    public float yHeadRotO;
    public float yBodyRotO;
    protected final ServerLevel level;
    private final String typeName;
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private float yBodyRot;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean removed;

    public Entity(String typeName, ServerLevel level) {
        this.typeName = typeName;
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return customName != null ? customName : Component.literal(typeName);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        teleportTo(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        // Unlike the real snapTo, xRotO and the previous position are not updated. Only yRotO
        // follows.
        this.yRotO = yRot;
    }

    public void teleportTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean addTag(String tag) {
        // No cap here, whereas the real entity refuses new tags once it holds 1024.
        return tags.add(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public double distanceToSqr(double x, double y, double z) {
        return (this.x - x) * (this.x - x) + (this.y - y) * (this.y - y) + (this.z - z) * (this.z - z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public DamageSources damageSources() {
        // A new DamageSources is made on each call, whereas the real entity uses the level's
        // shared one.
        return new DamageSources();
    }
}
