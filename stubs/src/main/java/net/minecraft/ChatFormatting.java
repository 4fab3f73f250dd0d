// Stand-in for Minecraft's ChatFormatting: the chat colours in use.
package net.minecraft;

public enum ChatFormatting {
    WHITE, GRAY, DARK_GRAY, RED, GOLD, YELLOW, GREEN, AQUA, LIGHT_PURPLE
}
