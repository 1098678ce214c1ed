/*
 * Wraps a mutable list of CancellationReason entries that starts empty.
 */
package com.fenroLix.items;

import java.util.ArrayList;

public class CancellationReasons {
	public ArrayList<CancellationReason> reasons = new ArrayList<CancellationReason>();
}
