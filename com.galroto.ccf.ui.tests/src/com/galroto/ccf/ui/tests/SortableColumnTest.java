package com.galroto.ccf.ui.tests;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galroto.ccf.ui.views.SortableColumn;

/**
 * Sorting of column texts in the plug-in's tables: numbers after a common prefix compare as
 * numbers, other texts as text.
 */
public class SortableColumnTest {

    @Test
    public void numbersAfterAPrefixSortNumericallyOtherTextAsText() {
        assertTrue(new SortableColumn("Item2").compareTo(new SortableColumn("Item10")) < 0); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(new SortableColumn("Item10").compareTo(new SortableColumn("Item2")) > 0); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(new SortableColumn("Item2x").compareTo(new SortableColumn("Item10x")) > 0); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(new SortableColumn("").compareTo(new SortableColumn("b")) < 0); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** A text that starts with a digit has an empty prefix, so it sorts before every prefixed text. */
    @Test
    public void textsStartingWithADigitSortBeforePrefixedTexts() {
        assertTrue(new SortableColumn("5").compareTo(new SortableColumn("b1")) < 0); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(new SortableColumn("5").compareTo(new SortableColumn("a9")) < 0); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(new SortableColumn("a9").compareTo(new SortableColumn("b1")) < 0); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
