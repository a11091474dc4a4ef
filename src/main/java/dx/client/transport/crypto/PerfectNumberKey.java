/*
 * Builds a key string from digits taken from perfect numbers found by search. getKey trims and
 * joins two parts, and each part concatenates three integers computed from array slots. Every call
 * repeats the whole search, so getKey runs it twice.
 */
package dx.client.transport.crypto;

public class PerfectNumberKey {

	public static char[] getKeyChars() {
		return getKey().toCharArray();
	}

	public static String getKey() {
		return getKeyPartOne().trim() + getKeyPartTwo().trim();
	}

	public static String getKeyPartOne() {
		int[] perfectNumbers = findPerfectNumbers();
		int b = perfectNumbers[3] / 100 % 10;
		int c = perfectNumbers[1] / 10;
		return Integer.toString(b) + Integer.toString(c) + Integer.toString(b + c);
	}

	public static String getKeyPartTwo() {
		int[] perfectNumbers = findPerfectNumbers();
		int d = perfectNumbers[2] / 100;
		int e = perfectNumbers[2] % 10 - 1;
		int a = perfectNumbers[0];
		return Integer.toString(d) + Integer.toString(e) + Integer.toString(a);
	}

	/**
	 * Trial division sums the proper divisors of each candidate from 2 to 9999. Matches fill the
	 * four-slot array in ascending order, and each call costs roughly fifty million modulo steps.
	 */
	public static int[] findPerfectNumbers() {
		int numberNow = 2;
		int factorSum;
		int j = 0;
		int[] perfectNumbers = new int[4];
		while (numberNow < 10000) {
			factorSum = 0;
			for (int k = 1; k < numberNow; k++) {
				if ((numberNow % k) == 0) {
					factorSum += k;
				}
			}
			if (numberNow == factorSum) {
				perfectNumbers[j] = numberNow;
				j++;
			}
			numberNow++;
		}
		return perfectNumbers;
	}

}
