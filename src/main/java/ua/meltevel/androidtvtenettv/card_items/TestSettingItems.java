/*
 * Declares an empty settings-item class with no members.
 */
package ua.meltevel.androidtvtenettv.card_items;

public class TestSettingItems {
}
