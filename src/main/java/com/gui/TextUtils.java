package com.gui;

/**
 * Sorting of directory listings (folder names end with "/").
 */
public class TextUtils {
	/**
	 * Sorts the array in place and returns it.
	 * descending: reverse order; foldersFirst: folders before files; ignoreCase: compare case-blind.
	 */
	public static String[] quickSort(String[] a, boolean descending, boolean foldersFirst, boolean ignoreCase) {
		// An empty array gives hi = -1, and sort returns at once.
		sort(a, 0, a.length - 1, descending, foldersFirst, ignoreCase);
		return a;
	}

	private static void sort(String[] a, int lo, int hi, boolean desc, boolean folders, boolean icase) {
		if (lo >= hi) return;
		// The middle element is the pivot. Its value is held in p, so swaps cannot move it out
		// from under the scans.
		String p = a[(lo + hi) / 2];
		int i = lo, j = hi;
		while (i <= j) {
			while (compare(a[i], p, desc, folders, icase) < 0) i++;
			while (compare(a[j], p, desc, folders, icase) > 0) j--;
			if (i <= j) {
				String t = a[i];
				a[i] = a[j];
				a[j] = t;
				i++;
				j--;
			}
		}
		// After the loop j < i. The left range holds items not after the pivot, the right range
		// items not before it.
		sort(a, lo, j, desc, folders, icase);
		sort(a, i, hi, desc, folders, icase);
	}

	private static int compare(String a, String b, boolean desc, boolean folders, boolean icase) {
		if (folders) {
			boolean da = a.endsWith("/"), db = b.endsWith("/");
			// Folders come before files in both directions, because desc only flips the name
			// comparison.
			if (da != db) return da ? -1 : 1;
		}
		int c = icase ? a.toLowerCase().compareTo(b.toLowerCase()) : a.compareTo(b);
		return desc ? -c : c;
	}
}
