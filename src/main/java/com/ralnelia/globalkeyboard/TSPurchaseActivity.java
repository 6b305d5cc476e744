package com.ralnelia.globalkeyboard;

import com.ralnelia.gkbd.framework.TSActivity;

/**
 * The purchase screen.
 */
public class TSPurchaseActivity extends TSActivity {
	/** The action a screen asked to replay once something is bought; null when none. */
	public static String pendingAction;
}
