// Stand-in for Minecraft's MutableComponent: a text, its appended parts and one colour.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    /**
     * Text with no colour set reads as WHITE here, while the game leaves the style's colour null.
     */
    private ChatFormatting color = ChatFormatting.WHITE;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        color = format;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder all = new StringBuilder(text);
        for (Component sibling : siblings) all.append(sibling.getString());
        return all.toString();
    }

    @Override
    public ChatFormatting color() {
        return color;
    }
}
