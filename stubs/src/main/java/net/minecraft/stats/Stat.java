// Stand-in for Minecraft's Stat: one statistic; StatType gives one for each value.
package net.minecraft.stats;

public class Stat<T> {

    Stat() {
    }
}
