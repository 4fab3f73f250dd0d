// Stand-in for Minecraft's Component: chat text whose words and colour can be read back.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public interface Component {

    String getString();

    ChatFormatting color();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** The server holds no language files: a translatable text shows its key. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key);
    }
}
