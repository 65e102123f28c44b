/*
 * Keeps one DecimalFormat per pattern string, so repeated requests for the same pattern get the
 * same instance back instead of a new one.
 */
package gr.dorbeno.sfa.utils.caching;

import java.text.DecimalFormat;
import java.util.HashMap;

public class Cacher {

	private HashMap<String, DecimalFormat> mDecimalFormats;

	public Cacher() {
		mDecimalFormats = new HashMap<>();
	}

	public DecimalFormat getDecimalFormat(String pPattern) {
		if (!mDecimalFormats.containsKey(pPattern)) {
			DecimalFormat decimalFormat = new DecimalFormat(pPattern);

			mDecimalFormats.put(pPattern, decimalFormat);

			return decimalFormat;
		}

		return mDecimalFormats.get(pPattern);
	}
}
