/*
 * Holds one shared array of 21 ascending ints. final fixes only the reference, so the elements can
 * still be changed.
 */
package app.view.util;

public abstract class AttributeIds {
    public static final int[] attributeIds = {2130903080, 2130903081, 2130903085, 2130903182, 2130903197, 2130903202, 2130903246,
            2130903247, 2130903250, 2130903251, 2130903258, 2130903259, 2130903260, 2130903261, 2130903289, 2130903336,
            2130903363, 2130903364, 2130903366, 2130903367, 2130903380};
}
