package dev.bribeza.astrolabe.gui;

/** Exact-pixel panning shows rows whose top edges are hidden. */
final class RowViewport {
	private RowViewport() {
	}

	static int rowAt(int[] offsets, int offset) {
		// Requires offsets to be ascending with the total height as the last element; offsets at
		// or past it, or negative, are outside every row.
		if (offset < 0 || offset >= offsets[offsets.length - 1]) return -1;
		int low = 0;
		int high = offsets.length - 1;
		while (low < high) {
			// Rounding mid up keeps low = mid from looping when high is low + 1.
			int mid = (low + high + 1) >>> 1;
			if (offsets[mid] <= offset) low = mid;
			else high = mid - 1;
		}
		return low;
	}

	static int firstVisible(int[] offsets, int scroll) {
		int row = rowAt(offsets, scroll);
		// Above the top clamps to row 0; past the end gives the last index.
		return row >= 0 ? row : scroll < 0 ? 0 : offsets.length - 1;
	}

}
