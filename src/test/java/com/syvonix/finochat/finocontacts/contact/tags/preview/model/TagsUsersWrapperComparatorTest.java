/*
 * Checks how TagUsersWrapper derives a grouping letter for a tag member, from the pinyin initial
 * of a Chinese name or from the raw id when the name is empty, and that TagsUsersWrapperComparator
 * sorts wrappers by that letter.
 */
package com.syvonix.finochat.finocontacts.contact.tags.preview.model;

import com.syvonix.finochat.model.tags.TagUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagsUsersWrapperComparatorTest {

    @Test
    public void tagMembersAreGroupedByThePinyinInitialOfTheirRemarkOrId() {
        // The second TagUser argument is the name the letter is taken from; bob's is empty, so his
        // id is used instead.
        TagUsersWrapper zhang = new TagUsersWrapper(new TagUser("@zhang:localhost", "张三"), "");
        TagUsersWrapper li = new TagUsersWrapper(new TagUser("@li:localhost", "李四"), "");
        TagUsersWrapper bob = new TagUsersWrapper(new TagUser("@bob:localhost", ""), "");

        assertEquals("Z", zhang.getFirstLetter());
        assertEquals("L", li.getFirstLetter());
        // without a remark the id is spelled, and its "@" sorts ahead of every letter
        assertEquals("@", bob.getFirstLetter());

        // The list starts as zhang, bob, li, so a correct sort must move bob ("@") to the front
        // and put L ahead of Z.
        List<TagUsersWrapper> users = new ArrayList<>(Arrays.asList(zhang, bob, li));
        Collections.sort(users, new TagsUsersWrapperComparator());
        assertEquals(Arrays.asList(bob, li, zhang), users);
    }
}
