// Stand-in for Minecraft's Level: which side it runs on, and its damage sources.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSources;

public class Level {

    private final boolean clientSide;
    private final DamageSources damageSources = new DamageSources();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }
}
