/*
 * Public-field record for one schedule entry. MiFragment builds lists of it with fastjson from the
 * items JSON, so field names must match those keys.
 */
package cn.synelio.android.bean;

public class WorkerSchedule {

	public int id;
	public String task_title;
	public boolean working;
	public int on_late;
	public int off_early;
	public int out_work;
	public float lng;
	public float lat;
	public String address;
	public String user_id;
	public String task_id;
	public String date;
	public String from_datetime;
	public String to_datetime;
	public String note;
	public String allowable_distance_offset;
	public String owner_id;
}
