/*
 * Holds the daily ad request quota state, which TSADConfigManager stores as JSON.
 */
package com.ralnelia.adlibrary;

public class TSADConfig {
	public long today_date;
	public int max_req_count_per_day;	// day당 Request max값
	public int today_req_count;			// 히루에 Request한 count
}
