// Stand-in for the Entypo icon font of iconics (not served): an ITypeface with the two icons the drawer uses,
// drawn as letters of the phone's default font.
package com.mikepenz.entypo_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;

/**
 * Gives the iconics library a name-to-character map for its icons; this stub lists only two Entypo
 * icons.
 */
public class Entypo implements ITypeface {
    private static final HashMap<String, Character> characters = new HashMap<>();

    static {
        for (Icon icon : Icon.values())
            characters.put(icon.name(), icon.character);
    }

    @Override
    public IIcon getIcon(String key) {
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        return characters;
    }

    @Override
    public String getMappingPrefix() {
        return "ent";
    }

    @Override
    public String getFontName() {
        return "Entypo";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public int getIconCount() {
        return characters.size();
    }

    @Override
    public Collection<String> getIcons() {
        return characters.keySet();
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        // The real Entypo typeface loads its icon font file from the library's assets; this stub
        // returns the default bold font, so icons draw as plain letters.
        return Typeface.DEFAULT_BOLD;
    }

    public enum Icon implements IIcon {
        ent_facebook_with_circle('f'),
        ent_twitter_with_circle('t');

        private static ITypeface typeface;
        final char character;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public String getFormattedName() {
            return "{" + name() + "}";
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public char getCharacter() {
            return character;
        }

        @Override
        public ITypeface getTypeface() {
            if (typeface == null)
                typeface = new Entypo();
            return typeface;
        }
    }
}
