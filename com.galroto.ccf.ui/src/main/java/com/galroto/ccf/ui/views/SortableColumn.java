package com.galroto.ccf.ui.views;

/**
 * A data object for doing quasi-intelligent sorting of text column data into
 * either string or numeric comparisons as needed.
 * 
 *
 */
public class SortableColumn implements Comparable<SortableColumn>
{
	private String prefix;
	/**
	 * Stays -1 when the text has no parsable number.
	 */
	private int number = -1;

	static private final String numbers = "0123456789"; //$NON-NLS-1$

	/**
	 * The constructor
	 * @param columnText - The text of a single cell in the column
	 */
	public SortableColumn(String columnText)
	{
		// What if its empty?
		if (columnText == null || columnText.length() == 0)
		{
			prefix = ""; //$NON-NLS-1$
			return;
		}

		// Scan through the string looking for the first digit
		int digitLoc = -1;
		// Scanning from the end means the last hit is the lowest index, i.e. the first digit. For
		// "Item12", digitLoc is 4.
		for (int i = columnText.length() - 1 ; i >= 0 ; i--)
		{
			if (numbers.indexOf(columnText.substring(i, i + 1)) != -1)
				digitLoc = i;
		}

		if (digitLoc == -1)
		{
			prefix = columnText;
		}
		else
		{
			try
			{
				// Everything from the first digit on must parse as an int. "Item12" gives 12.
				// "A1B" fails, and so does a value too large for an int; both fall back to a plain
				// text sort.
				number = Integer.parseInt(columnText.substring(digitLoc));
			}
			catch (NumberFormatException e)
			{
				// The rest of the text is not a plain number, sort it as text
				prefix = columnText;
				return;
			}
			// Text that starts with a digit, such as "42", gets the empty prefix, so it sorts
			// before every prefixed text and by number among its kind.
			if (digitLoc > 0)
				prefix = columnText.substring(0, digitLoc);
			else
				prefix = ""; //$NON-NLS-1$
		}
	}

	/**
	 * Accessor for the prefix property
	 * @return The prefix property
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Accessor for the number property (-1 if there was no actual number in the
	 * column text)
	 * @return The number property
	 */
	public int getNumber()
	{
		return number;
	}

	/**
	 * Method to get the integer result of comparing this object with another
	 * sortable column
	 * @param compareTo - Object to be compared with
	 * @return a negative value if this object is less than the comparison object, 0 if they are equal,
	 * and a positive value if this object is greater than the compared to object
	 */
	public int compareTo(SortableColumn compareTo)
	{
		// Compare the prefixes first when both are present and differ
		if (prefix != null && compareTo.getPrefix() != null && !prefix.equals(compareTo.getPrefix()))
			return prefix.compareTo(compareTo.getPrefix());

		// When the prefixes match, numbers decide: "Item2" sorts before "Item10". "Item", which
		// has -1, sorts before both.
		if (number < compareTo.getNumber())
			return -1;
		else if (number > compareTo.getNumber())
			return 1;
		else
			return 0;
	}
}
