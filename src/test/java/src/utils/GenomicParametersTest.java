/*
 * Checks that GenomicParameters loads chromosome-length tables by species code. Known codes give
 * ordered chromosome maps, length arrays and name lists. An unknown code gives null from the
 * one-argument lookup and an IllegalArgumentException from the two-argument lookup.
 */
package src.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import src.model.GenomicLocation;

public class GenomicParametersTest {

	@Test
	public void knownSpeciesInFixedOrderWithoutChrPrefix() {
		Map<String, List<GenomicLocation>> hg19 = GenomicParameters.getChrLength("hg19", "\t");
		// The keys come back without a chr prefix, in numeric order and then X, Y, MT, so the map
		// keeps insertion order and does not sort them as strings.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, X, Y, MT]",
				hg19.keySet().toString());
		assertEquals(249250621, hg19.get("1").get(0).getEnd());
		assertEquals(1, hg19.get("1").get(0).getStart());
		int[] mm8 = GenomicParameters.getChrLengthArray("mm8", "\t");
		assertEquals(197069962, mm8[0]);
		assertEquals(16299, mm8[mm8.length - 1]);
		// Only the first 21 names from mm10 are compared, so mm10 must list at least 21
		// chromosomes and begin with the whole _MOUSE_CHR array.
		assertArrayEquals(GenomicParameters._MOUSE_CHR, java.util.Arrays.copyOf(GenomicParameters.getChrs("mm10"), 21));
	}

	@Test
	public void unknownSpecies() {
		assertNull(GenomicParameters.getChrLength("xx1"));
		try {
			GenomicParameters.getChrLength("xx1", "\t");
			org.junit.Assert.fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Wrong file name: xx1_chrLength.txt", e.getMessage());
		}
	}
}
