package com.syvonix.finochat.model.db;

import com.syvonix.finochat.components.text.CharacterParser;

/**
 * An organization user with the index spelling of its name. Names that don't start with a letter
 * are indexed under "#", which sorts last; a list ordered by rank needs no spelling.
 */
public class OrganizationUserWrapper {
    public final OrganizationUser user;
    public String pinyin;

    public OrganizationUserWrapper(OrganizationUser user) {
        this(user, false);
    }

    public OrganizationUserWrapper(OrganizationUser user, boolean byRank) {
        this.user = user;
        if (!byRank) {
            String name = user.getName() == null ? "" : user.getName().trim();
            String spelling = CharacterParser.getInstance().getSpelling(name).toUpperCase();
            char first = spelling.isEmpty() ? '#' : spelling.charAt(0);
            pinyin = first >= 'A' && first <= 'Z' ? spelling : "#" + spelling;
        }
    }
}
