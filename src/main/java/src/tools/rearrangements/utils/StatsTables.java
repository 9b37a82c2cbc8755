package src.tools.rearrangements.utils;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;

/**
 * Statistical tables for IndelAnalyzer, computed once with commons-math3.
 */
public class StatsTables {

	/**
	 * _CHI2_TABLE[x-1][k-1] = P(chi2 with k degrees of freedom <= x), x 1..51, k 1..20
	 */
	public static final double[][] _CHI2_TABLE = new double[51][20];

	/**
	 * Two-sided alpha of the columns of _KOLMOGOROV_TABLE
	 */
	private static final double[] _KOLMOGOROV_ALPHA = { 0.20, 0.15, 0.10, 0.05, 0.01 };

	/**
	 * Critical values of the one-sample Kolmogorov-Smirnov statistic D: rows n = 1..20, 25, 30, 35,
	 * then the coefficient c with D = c / sqrt(n) for larger n; columns as _KOLMOGOROV_ALPHA.
	 */
	public static final double[][] _KOLMOGOROV_TABLE = new double[24][5];

	static {
		for (int k = 1; k <= 20; k++) {
			ChiSquaredDistribution chi2 = new ChiSquaredDistribution(k);
			for (int x = 1; x <= 51; x++)
				_CHI2_TABLE[x - 1][k - 1] = chi2.cumulativeProbability(x);
		}
		KolmogorovSmirnovTest ks = new KolmogorovSmirnovTest();
		for (int row = 0; row < 24; row++) {
			int n = row < 20 ? row + 1 : 25 + 5 * (row - 20);
			for (int a = 0; a < 5; a++) {
				// smallest d with P(D <= d) >= 1 - alpha, by bisection
				double lo = 0, hi = row < 23 ? 1 : 3;
				for (int i = 0; i < 60; i++) {
					double mid = (lo + hi) / 2;
					double p = row < 23 ? ks.cdf(mid, n) : ks.ksSum(mid, 1e-12, 100000);
					if (p >= 1 - _KOLMOGOROV_ALPHA[a])
						hi = mid;
					else
						lo = mid;
				}
				_KOLMOGOROV_TABLE[row][a] = hi;
			}
		}
	}
}
