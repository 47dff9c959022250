// Stand-in for the forked XhsEmoticonsKeyboard's emoji table (obfuscated q.a.c.a), which no registry serves.
// The sets are runs of Unicode code points that are shown as emoji by default.
package sj.keyboard.emoji;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in emoji sets, keyed by the drawable name of each set's toolbar icon.
 */
public final class EmojiTable {

    private static final Map<String, List<String>> EMOJIS = new LinkedHashMap<>();

    static {
        EMOJIS.put("emoji_people", emojis(0x1F600, 0x1F64F));
        EMOJIS.put("emoji_nature", emojis(0x1F400, 0x1F43E, 0x1F330, 0x1F335, 0x1F337, 0x1F344));
        EMOJIS.put("emoji_food", emojis(0x1F345, 0x1F37C));
        EMOJIS.put("emoji_activity", emojis(0x1F380, 0x1F393, 0x1F3A0, 0x1F3CA));
        EMOJIS.put("emoji_travel", emojis(0x1F680, 0x1F6C5));
        EMOJIS.put("emoji_objects", emojis(0x1F4A0, 0x1F4FC));
    }

    private EmojiTable() {
    }

    /**
     * Each set as a list of emoji strings, in the order of the toolbar.
     */
    public static Map<String, List<String>> getEmojis() {
        return Collections.unmodifiableMap(EMOJIS);
    }

    /**
     * The code points of the given inclusive ranges (first, last, first, last, ...).
     */
    private static List<String> emojis(int... ranges) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ranges.length; i += 2) {
            for (int codePoint = ranges[i]; codePoint <= ranges[i + 1]; codePoint++) {
                list.add(new String(Character.toChars(codePoint)));
            }
        }
        return Collections.unmodifiableList(list);
    }
}
