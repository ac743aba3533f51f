/*
 * Holds a parsed document's integer-keyed word map, id and date.
 */
package pt.ist.clustering;

import java.util.HashMap;

public final class ParsedDocument
{
	// parsed document
	HashMap<Integer, Integer> docWords;
	String id;
	String date;
}
